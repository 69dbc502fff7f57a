/*
 * Gives back the inner OpenTelemetry measurement that Meter hands to batch callbacks.
 */
package valvirel.otel;

public interface ObservableMeasurement {
    valvirel.otel.io.opentelemetry.api.metrics.ObservableMeasurement internalToOtel();
}
