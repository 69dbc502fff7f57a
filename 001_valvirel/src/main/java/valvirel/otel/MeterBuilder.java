/*
 * Sets the version and schema URL on an inner OpenTelemetry meter builder, then builds a wrapped
 * Meter. Both setters return this, so they can be chained before build.
 */
package valvirel.otel;

public class MeterBuilder {

    final valvirel.otel.io.opentelemetry.api.metrics.MeterBuilder inner;

    MeterBuilder(valvirel.otel.io.opentelemetry.api.metrics.MeterBuilder inner) {
        this.inner = inner;
    }

    public Meter build() {
        return new Meter(inner.build());
    }

    public MeterBuilder setInstrumentationVersion(String instrumentationScopeVersion) {
        inner.setInstrumentationVersion(instrumentationScopeVersion);
        return this;
    }

    public MeterBuilder setSchemaUrl(String schemaUrl) {
        inner.setSchemaUrl(schemaUrl);
        return this;
    }

}
