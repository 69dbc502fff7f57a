/*
 * Sets a long gauge's current value by forwarding each call to the inner OpenTelemetry gauge.
 */
package valvirel.otel;

public class LongGauge {

    final valvirel.otel.io.opentelemetry.api.metrics.LongGauge inner;

    LongGauge(valvirel.otel.io.opentelemetry.api.metrics.LongGauge inner) {
        this.inner = inner;
    }

    public void set(long value) {
        inner.set(value);
    }

    /**
     * A null Attributes throws NullPointerException when its inner field is read.
     */
    public void set(long value, Attributes attributes) {
        inner.set(value, attributes.inner);
    }

}
