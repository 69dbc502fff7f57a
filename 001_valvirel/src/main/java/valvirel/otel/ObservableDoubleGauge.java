/*
 * Handle to a callback-driven double gauge. close is passed straight to the inner instrument.
 */
package valvirel.otel;

import java.io.Closeable;

public class ObservableDoubleGauge implements Closeable {

    final valvirel.otel.io.opentelemetry.api.metrics.ObservableDoubleGauge inner;

    ObservableDoubleGauge(valvirel.otel.io.opentelemetry.api.metrics.ObservableDoubleGauge inner) {
        this.inner = inner;
    }

    @Override
    public void close() {
        inner.close();
    }

}
