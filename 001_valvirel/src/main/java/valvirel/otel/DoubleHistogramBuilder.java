/*
 * Configures an inner double histogram builder through chained setters and wraps the histogram it
 * builds, or hands over to a long-valued builder through ofLongs.
 */
package valvirel.otel;

import java.util.List;

public class DoubleHistogramBuilder {
    final valvirel.otel.io.opentelemetry.api.metrics.DoubleHistogramBuilder inner;

    DoubleHistogramBuilder(valvirel.otel.io.opentelemetry.api.metrics.DoubleHistogramBuilder inner) {
        this.inner = inner;
    }

    public DoubleHistogram build() {
        return new DoubleHistogram(inner.build());
    }

    public LongHistogramBuilder ofLongs() {
        return new LongHistogramBuilder(inner.ofLongs());
    }

    public DoubleHistogramBuilder setDescription(String description) {
        inner.setDescription(description);
        return this;
    }

    /**
     * The same List is passed to the inner builder; this wrapper neither copies nor checks the
     * boundaries.
     */
    public DoubleHistogramBuilder setExplicitBucketBoundariesAdvice(List<Double> bucketBoundaries) {
        inner.setExplicitBucketBoundariesAdvice(bucketBoundaries);
        return this;
    }

    public DoubleHistogramBuilder setUnit(String unit) {
        inner.setUnit(unit);
        return this;
    }
}
