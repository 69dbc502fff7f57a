/*
 * Configures an inner double counter builder through setters that return this for chaining, and
 * wraps whichever instrument or observer it produces.
 */
package valvirel.otel;

public class DoubleCounterBuilder {
    final valvirel.otel.io.opentelemetry.api.metrics.DoubleCounterBuilder inner;

    DoubleCounterBuilder(valvirel.otel.io.opentelemetry.api.metrics.DoubleCounterBuilder inner) {
        this.inner = inner;
    }

    public DoubleCounter build() {
        return new DoubleCounter(inner.build());
    }

    public ObservableDoubleMeasurement buildObserver() {
        return new ObservableDoubleMeasurement(inner.buildObserver());
    }

    /**
     * Each time the inner callback runs, its measurement is wrapped in a new
     * ObservableDoubleMeasurement, so the consumer only sees this package's type.
     */
    public ObservableDoubleCounter buildWithCallback(ObservableDoubleMeasurement.Consumer callback) {
        return new ObservableDoubleCounter(inner.buildWithCallback(measurement -> callback.accept(new ObservableDoubleMeasurement(measurement))));
    }

    public DoubleCounterBuilder setDescription(String description) {
        inner.setDescription(description);
        return this;
    }

    public DoubleCounterBuilder setUnit(String unit) {
        inner.setUnit(unit);
        return this;
    }
}
