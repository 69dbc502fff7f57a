/*
 * Configures and builds long gauges, synchronous or callback-driven, by changing and then building
 * an inner OpenTelemetry gauge builder. The setters return this, so chained calls apply to one
 * builder.
 */
package valvirel.otel;

public class LongGaugeBuilder {

    final valvirel.otel.io.opentelemetry.api.metrics.LongGaugeBuilder inner;

    LongGaugeBuilder(valvirel.otel.io.opentelemetry.api.metrics.LongGaugeBuilder inner) {
        this.inner = inner;
    }

    public LongGauge build() {
        return new LongGauge(inner.build());
    }

    public ObservableLongMeasurement buildObserver() {
        return new ObservableLongMeasurement(inner.buildObserver());
    }

    public ObservableLongGauge buildWithCallback(ObservableLongMeasurement.Consumer callback) {
        // The raw measurement handed to this callback is wrapped again on each call before the
        // Consumer sees it.
        return new ObservableLongGauge(inner.buildWithCallback(m -> {
            callback.accept(new ObservableLongMeasurement(m));
        }));
    }

    public LongGaugeBuilder setDescription(String description) {
        inner.setDescription(description);
        return this;
    }

    public LongGaugeBuilder setUnit(String unit) {
        inner.setUnit(unit);
        return this;
    }

}
