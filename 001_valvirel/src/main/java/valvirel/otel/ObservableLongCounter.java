/*
 * Handle to a callback-driven long counter. close forwards to the inner instrument's close.
 */
package valvirel.otel;

import java.io.Closeable;

public class ObservableLongCounter implements Closeable {

    final valvirel.otel.io.opentelemetry.api.metrics.ObservableLongCounter inner;

    ObservableLongCounter(valvirel.otel.io.opentelemetry.api.metrics.ObservableLongCounter inner) {
        this.inner = inner;
    }

    @Override
    public void close() {
        inner.close();
    }

}
