/*
 * Adds positive or negative double amounts to an inner up-down counter, optionally with an
 * Attributes set that is unwrapped first.
 */
package valvirel.otel;

public class DoubleUpDownCounter {
    final valvirel.otel.io.opentelemetry.api.metrics.DoubleUpDownCounter inner;

    DoubleUpDownCounter(valvirel.otel.io.opentelemetry.api.metrics.DoubleUpDownCounter inner) {
        this.inner = inner;
    }

    public void add(double value) {
        inner.add(value);
    }

    public void add(double value, Attributes attributes) {
        inner.add(value, attributes.inner);
    }
}
