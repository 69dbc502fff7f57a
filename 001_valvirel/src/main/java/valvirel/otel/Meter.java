/*
 * Creates instrument builders and batch callbacks from an inner OpenTelemetry meter, wrapping each
 * result. Counter, gauge, histogram and up-down builders come back in the wrapper types, with
 * gauge and histogram starting as double builders. For batch callbacks, the wrapped measurements
 * are turned back into inner ones through internalToOtel.
 */
package valvirel.otel;

public class Meter {

    final valvirel.otel.io.opentelemetry.api.metrics.Meter inner;

    Meter(valvirel.otel.io.opentelemetry.api.metrics.Meter inner) {
        this.inner = inner;
    }

    /**
     * The Runnable goes to the inner meter unchanged. The first measurement and each extra one are
     * unwrapped, keeping their order.
     */
    public BatchCallback batchCallback(Runnable callback, ObservableMeasurement observableMeasurement, ObservableMeasurement... additionalMeasurements) {
        return new BatchCallback(inner.batchCallback(callback, observableMeasurement.internalToOtel(), mapAdditionalMeasurements(additionalMeasurements)));
    }

    public LongCounterBuilder counterBuilder(String name) {
        return new LongCounterBuilder(inner.counterBuilder(name));
    }

    public DoubleGaugeBuilder gaugeBuilder(String name) {
        return new DoubleGaugeBuilder(inner.gaugeBuilder(name));
    }

    public DoubleHistogramBuilder histogramBuilder(String name) {
        return new DoubleHistogramBuilder(inner.histogramBuilder(name));
    }

    public LongUpDownCounterBuilder upDownCounterBuilder(String name) {
        return new LongUpDownCounterBuilder(inner.upDownCounterBuilder(name));
    }

    /**
     * Converts wrapper measurements element by element. For two wrappers a and b, the result is a
     * two-element array holding a.internalToOtel() and b.internalToOtel(). A null array gives
     * null. A null element throws NullPointerException.
     */
    private static valvirel.otel.io.opentelemetry.api.metrics.ObservableMeasurement[] mapAdditionalMeasurements(ObservableMeasurement[] additionalMeasurements) {
        if (additionalMeasurements == null) {
            return null;
        }
        // A call with no varargs arrives as an empty array, and it is answered with a new empty
        // array of the inner type.
        if (additionalMeasurements.length == 0) {
            return new valvirel.otel.io.opentelemetry.api.metrics.ObservableMeasurement[0];
        }
        valvirel.otel.io.opentelemetry.api.metrics.ObservableMeasurement[] result = new valvirel.otel.io.opentelemetry.api.metrics.ObservableMeasurement[additionalMeasurements.length];
        for (int i = 0; i < additionalMeasurements.length; i++) {
            result[i] = additionalMeasurements[i].internalToOtel();
        }
        return result;
    }

}
