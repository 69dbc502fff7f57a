/*
 * Counts long values by forwarding each add to the inner OpenTelemetry counter.
 */
package valvirel.otel;

public class LongCounter {

    final valvirel.otel.io.opentelemetry.api.metrics.LongCounter inner;

    LongCounter(valvirel.otel.io.opentelemetry.api.metrics.LongCounter inner) {
        this.inner = inner;
    }

    public void add(long value) {
        inner.add(value);
    }

    /**
     * The Attributes argument is unwrapped through its inner field, so passing null throws
     * NullPointerException here.
     */
    public void add(long value, Attributes attributes) {
        inner.add(value, attributes.inner);
    }

}
