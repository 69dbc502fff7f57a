/*
 * Adds double increments to an inner counter, with or without an Attributes set that is unwrapped
 * before the call.
 */
package valvirel.otel;

public class DoubleCounter {
    final valvirel.otel.io.opentelemetry.api.metrics.DoubleCounter inner;

    DoubleCounter(valvirel.otel.io.opentelemetry.api.metrics.DoubleCounter inner) {
        this.inner = inner;
    }

    public void add(double value) {
        inner.add(value);
    }

    public void add(double value, Attributes attributes) {
        inner.add(value, attributes.inner);
    }
}
