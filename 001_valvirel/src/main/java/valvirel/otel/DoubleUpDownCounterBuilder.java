/*
 * Configures an inner double up-down counter builder through chained setters and wraps the
 * counter, observer or callback-driven counter it produces.
 */
package valvirel.otel;

public class DoubleUpDownCounterBuilder {
    final valvirel.otel.io.opentelemetry.api.metrics.DoubleUpDownCounterBuilder inner;

    DoubleUpDownCounterBuilder(valvirel.otel.io.opentelemetry.api.metrics.DoubleUpDownCounterBuilder inner) {
        this.inner = inner;
    }

    public DoubleUpDownCounter build() {
        return new DoubleUpDownCounter(inner.build());
    }

    public ObservableDoubleMeasurement buildObserver() {
        return new ObservableDoubleMeasurement(inner.buildObserver());
    }

    /**
     * The inner callback wraps each measurement m in a new ObservableDoubleMeasurement before
     * passing it on, so the consumer never sees the inner type.
     */
    public ObservableDoubleUpDownCounter buildWithCallback(ObservableDoubleMeasurement.Consumer callback) {
        return new ObservableDoubleUpDownCounter(inner.buildWithCallback(m -> callback.accept(new ObservableDoubleMeasurement(m))));
    }

    public DoubleUpDownCounterBuilder setDescription(String description) {
        inner.setDescription(description);
        return this;
    }

    public DoubleUpDownCounterBuilder setUnit(String unit) {
        inner.setUnit(unit);
        return this;
    }
}
