/*
 * Configures and builds long histograms on an inner OpenTelemetry histogram builder. Each setter
 * changes that builder and returns this, so settings chain up to build.
 */
package valvirel.otel;

import java.util.List;

public class LongHistogramBuilder {

    final valvirel.otel.io.opentelemetry.api.metrics.LongHistogramBuilder inner;

    LongHistogramBuilder(valvirel.otel.io.opentelemetry.api.metrics.LongHistogramBuilder inner) {
        this.inner = inner;
    }

    public LongHistogram build() {
        return new LongHistogram(inner.build());
    }

    public LongHistogramBuilder setDescription(String description) {
        inner.setDescription(description);
        return this;
    }

    /**
     * The boundary list goes to the inner builder as it is, with no check or conversion here.
     */
    public LongHistogramBuilder setExplicitBucketBoundariesAdvice(List<Long> bucketBoundaries) {
        inner.setExplicitBucketBoundariesAdvice(bucketBoundaries);
        return this;
    }

    public LongHistogramBuilder setUnit(String unit) {
        inner.setUnit(unit);
        return this;
    }

}
