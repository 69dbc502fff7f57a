/*
 * Holds an inner batch callback, and close, including from try-with-resources, forwards to it.
 */
package valvirel.otel;

import java.io.Closeable;

public class BatchCallback implements Closeable {
    final valvirel.otel.io.opentelemetry.api.metrics.BatchCallback inner;

    BatchCallback(valvirel.otel.io.opentelemetry.api.metrics.BatchCallback inner) {
        this.inner = inner;
    }

    @Override
    public void close() {
        inner.close();
    }
}
