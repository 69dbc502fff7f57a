/*
 * Configures and creates long counters, synchronous or callback-driven, on top of an inner
 * OpenTelemetry counter builder. The setters change the inner builder and return this, so one
 * chain configures the same builder before build, buildObserver or buildWithCallback. ofDoubles
 * switches to a double counter builder.
 */
package valvirel.otel;

public class LongCounterBuilder {

    final valvirel.otel.io.opentelemetry.api.metrics.LongCounterBuilder inner;

    LongCounterBuilder(valvirel.otel.io.opentelemetry.api.metrics.LongCounterBuilder inner) {
        this.inner = inner;
    }

    public LongCounter build() {
        return new LongCounter(inner.build());
    }

    public ObservableLongMeasurement buildObserver() {
        return new ObservableLongMeasurement(inner.buildObserver());
    }

    public ObservableLongCounter buildWithCallback(ObservableLongMeasurement.Consumer callback) {
        // Each time the inner instrument calls back with its raw measurement, a new
        // ObservableLongMeasurement is wrapped around it before the caller's Consumer runs.
        return new ObservableLongCounter(inner.buildWithCallback(m -> {
            callback.accept(new ObservableLongMeasurement(m));
        }));
    }

    public DoubleCounterBuilder ofDoubles() {
        return new DoubleCounterBuilder(inner.ofDoubles());
    }

    public LongCounterBuilder setDescription(String description) {
        inner.setDescription(description);
        return this;
    }

    public LongCounterBuilder setUnit(String unit) {
        inner.setUnit(unit);
        return this;
    }

}
