/*
 * Configures and creates long up-down counters on an inner OpenTelemetry builder. The setters
 * change the inner builder and return this. build gives a synchronous instrument, buildObserver a
 * measurement for batch callbacks, buildWithCallback a callback-driven one, and ofDoubles switches
 * to doubles.
 */
package valvirel.otel;

public class LongUpDownCounterBuilder {

    final valvirel.otel.io.opentelemetry.api.metrics.LongUpDownCounterBuilder inner;

    LongUpDownCounterBuilder(valvirel.otel.io.opentelemetry.api.metrics.LongUpDownCounterBuilder inner) {
        this.inner = inner;
    }

    public LongUpDownCounter build() {
        return new LongUpDownCounter(inner.build());
    }

    public ObservableLongMeasurement buildObserver() {
        return new ObservableLongMeasurement(inner.buildObserver());
    }

    public ObservableLongUpDownCounter buildWithCallback(ObservableLongMeasurement.Consumer callback) {
        // On every inner callback the raw measurement gets a fresh ObservableLongMeasurement
        // wrapper before the caller's Consumer is invoked.
        return new ObservableLongUpDownCounter(inner.buildWithCallback(m -> {
            callback.accept(new ObservableLongMeasurement(m));
        }));
    }

    public DoubleUpDownCounterBuilder ofDoubles() {
        return new DoubleUpDownCounterBuilder(inner.ofDoubles());
    }

    public LongUpDownCounterBuilder setDescription(String description) {
        inner.setDescription(description);
        return this;
    }

    public LongUpDownCounterBuilder setUnit(String unit) {
        inner.setUnit(unit);
        return this;
    }

}
