/*
 * Gives out meters for an instrumentation scope name by forwarding to the inner OpenTelemetry
 * meter provider. Each result is wrapped in a new Meter or MeterBuilder.
 */
package valvirel.otel;

public class MeterProvider {

    final valvirel.otel.io.opentelemetry.api.metrics.MeterProvider inner;

    MeterProvider(valvirel.otel.io.opentelemetry.api.metrics.MeterProvider inner) {
        this.inner = inner;
    }

    public Meter get(String instrumentationScopeName) {
        return new Meter(inner.get(instrumentationScopeName));
    }

    public MeterBuilder meterBuilder(String instrumentationScopeName) {
        return new MeterBuilder(inner.meterBuilder(instrumentationScopeName));
    }

}
