/*
 * Sets the current double value of an inner gauge, with or without an Attributes set that is
 * unwrapped first.
 */
package valvirel.otel;

public class DoubleGauge {
    final valvirel.otel.io.opentelemetry.api.metrics.DoubleGauge inner;

    DoubleGauge(valvirel.otel.io.opentelemetry.api.metrics.DoubleGauge inner) {
        this.inner = inner;
    }

    public void set(double value) {
        inner.set(value);
    }

    public void set(double value, Attributes attributes) {
        inner.set(value, attributes.inner);
    }
}
