/*
 * Adds positive or negative long deltas by forwarding each call to the inner OpenTelemetry up-down
 * counter.
 */
package valvirel.otel;

public class LongUpDownCounter {

    final valvirel.otel.io.opentelemetry.api.metrics.LongUpDownCounter inner;

    LongUpDownCounter(valvirel.otel.io.opentelemetry.api.metrics.LongUpDownCounter inner) {
        this.inner = inner;
    }

    public void add(long value) {
        inner.add(value);
    }

    /**
     * Passing null Attributes throws NullPointerException when its inner field is read.
     */
    public void add(long value, Attributes attributes) {
        inner.add(value, attributes.inner);
    }

}
