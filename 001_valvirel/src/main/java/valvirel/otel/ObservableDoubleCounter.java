/*
 * Handle to a callback-driven double counter. close forwards to the inner instrument's close.
 */
package valvirel.otel;

import java.io.Closeable;

public class ObservableDoubleCounter implements Closeable {

    final valvirel.otel.io.opentelemetry.api.metrics.ObservableDoubleCounter inner;

    ObservableDoubleCounter(valvirel.otel.io.opentelemetry.api.metrics.ObservableDoubleCounter inner) {
        this.inner = inner;
    }

    @Override
    public void close() {
        inner.close();
    }

}
