/*
 * Configures a tracer on the wrapped API builder. Each setter returns this so calls chain, and
 * build wraps the resulting tracer in this package's Tracer.
 */
package valvirel.otel;

public class TracerBuilder {
  final valvirel.otel.io.opentelemetry.api.trace.TracerBuilder inner;
  TracerBuilder(valvirel.otel.io.opentelemetry.api.trace.TracerBuilder inner) {
    this.inner = inner;
  }
  public Tracer build() {
    return new Tracer(inner.build());
  }

  public TracerBuilder setInstrumentationVersion(String instrumentationScopeVersion) {
    inner.setInstrumentationVersion(instrumentationScopeVersion);
    return this;
  }

  public TracerBuilder setSchemaUrl(String schemaUrl) {
    inner.setSchemaUrl(schemaUrl);
    return this;
  }
}
