/*
 * Records double values into an inner histogram, either alone or with an Attributes set that is
 * unwrapped before forwarding.
 */
package valvirel.otel;

public class DoubleHistogram {
    final valvirel.otel.io.opentelemetry.api.metrics.DoubleHistogram inner;

    DoubleHistogram(valvirel.otel.io.opentelemetry.api.metrics.DoubleHistogram inner) {
        this.inner = inner;
    }

    public void record(double value) {
        inner.record(value);
    }

    public void record(double value, Attributes attributes) {
        inner.record(value, attributes.inner);
    }
}
