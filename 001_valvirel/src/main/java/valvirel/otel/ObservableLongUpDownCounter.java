/*
 * Handle to a callback-driven long up-down counter. Closing it only forwards close to the inner
 * instrument.
 */
package valvirel.otel;

import java.io.Closeable;

public class ObservableLongUpDownCounter implements Closeable {

    final valvirel.otel.io.opentelemetry.api.metrics.ObservableLongUpDownCounter inner;

    ObservableLongUpDownCounter(valvirel.otel.io.opentelemetry.api.metrics.ObservableLongUpDownCounter inner) {
        this.inner = inner;
    }

    @Override
    public void close() {
        inner.close();
    }

}
