/*
 * Handle to a callback-driven long gauge. close is passed straight to the inner instrument.
 */
package valvirel.otel;

import java.io.Closeable;

public class ObservableLongGauge implements Closeable {

    final valvirel.otel.io.opentelemetry.api.metrics.ObservableLongGauge inner;

    ObservableLongGauge(valvirel.otel.io.opentelemetry.api.metrics.ObservableLongGauge inner) {
        this.inner = inner;
    }

    @Override
    public void close() {
        inner.close();
    }

}
