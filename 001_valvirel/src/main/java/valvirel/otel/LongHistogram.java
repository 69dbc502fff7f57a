/*
 * Records long samples into a histogram by forwarding each value to the inner OpenTelemetry
 * histogram.
 */
package valvirel.otel;

public class LongHistogram {

    final valvirel.otel.io.opentelemetry.api.metrics.LongHistogram inner;

    LongHistogram(valvirel.otel.io.opentelemetry.api.metrics.LongHistogram inner) {
        this.inner = inner;
    }

    public void record(long value) {
        inner.record(value);
    }

    /**
     * A null Attributes fails with NullPointerException on the inner-field read.
     */
    public void record(long value, Attributes attributes) {
        inner.record(value, attributes.inner);
    }

}
