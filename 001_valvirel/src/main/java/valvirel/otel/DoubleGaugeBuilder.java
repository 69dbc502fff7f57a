/*
 * Configures an inner double gauge builder through chained setters and wraps the gauge, observer
 * or callback-driven gauge it builds.
 */
package valvirel.otel;

public class DoubleGaugeBuilder {
    final valvirel.otel.io.opentelemetry.api.metrics.DoubleGaugeBuilder inner;

    DoubleGaugeBuilder(valvirel.otel.io.opentelemetry.api.metrics.DoubleGaugeBuilder inner) {
        this.inner = inner;
    }

    public DoubleGauge build() {
        return new DoubleGauge(inner.build());
    }

    public ObservableDoubleMeasurement buildObserver() {
        return new ObservableDoubleMeasurement(inner.buildObserver());
    }

    public ObservableDoubleGauge buildWithCallback(ObservableDoubleMeasurement.Consumer callback) {
        // The consumer receives a new wrapper around the inner measurement on every callback run.
        return new ObservableDoubleGauge(inner.buildWithCallback(measurement -> callback.accept(new ObservableDoubleMeasurement(measurement))));
    }

    /**
     * Returns a separate wrapper around the inner long-valued builder, so further setup for a long
     * gauge goes through the returned object.
     */
    public LongGaugeBuilder ofLongs() {
        return new LongGaugeBuilder(inner.ofLongs());
    }

    public DoubleGaugeBuilder setDescription(String description) {
        inner.setDescription(description);
        return this;
    }

    public DoubleGaugeBuilder setUnit(String unit) {
        inner.setUnit(unit);
        return this;
    }
}
