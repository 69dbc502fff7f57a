/*
 * Handle to a callback-driven double up-down counter. Closing it only forwards close to the inner
 * instrument.
 */
package valvirel.otel;

import java.io.Closeable;

public class ObservableDoubleUpDownCounter implements Closeable {

    final valvirel.otel.io.opentelemetry.api.metrics.ObservableDoubleUpDownCounter inner;

    ObservableDoubleUpDownCounter(valvirel.otel.io.opentelemetry.api.metrics.ObservableDoubleUpDownCounter inner) {
        this.inner = inner;
    }

    @Override
    public void close() {
        inner.close();
    }

}
