/*
 * Lets callbacks report long values by forwarding record calls to the inner OpenTelemetry
 * measurement. internalToOtel returns that inner object so Meter.batchCallback can pass it on.
 */
package valvirel.otel;

public class ObservableLongMeasurement implements ObservableMeasurement {

    final valvirel.otel.io.opentelemetry.api.metrics.ObservableLongMeasurement inner;

    ObservableLongMeasurement(valvirel.otel.io.opentelemetry.api.metrics.ObservableLongMeasurement inner) {
        this.inner = inner;
    }

    public void record(long value) {
        inner.record(value);
    }

    /**
     * The Attributes are unwrapped, so a null argument throws NullPointerException.
     */
    public void record(long value, Attributes attributes) {
        inner.record(value, attributes.inner);
    }

    @Override
    public valvirel.otel.io.opentelemetry.api.metrics.ObservableMeasurement internalToOtel() {
        return inner;
    }

    /**
     * Callback type used by the long builders' buildWithCallback. It receives each wrapped
     * measurement.
     */
    public interface Consumer {
        void accept(ObservableLongMeasurement measurement);
    }

}
