/*
 * Sets the instrumentation version and schema URL on an inner logger builder through chained
 * setters, then build wraps the resulting inner logger as a Logger.
 */
package valvirel.otel;

public class LoggerBuilder {
    final valvirel.otel.io.opentelemetry.api.logs.LoggerBuilder inner;

    LoggerBuilder(valvirel.otel.io.opentelemetry.api.logs.LoggerBuilder inner) {
        this.inner = inner;
    }

    public LoggerBuilder setInstrumentationVersion(String instrumentationScopeVersion) {
        inner.setInstrumentationVersion(instrumentationScopeVersion);
        return this;
    }

    public LoggerBuilder setSchemaUrl(String schemaUrl) {
        inner.setSchemaUrl(schemaUrl);
        return this;
    }

    public Logger build() {
        return new Logger(inner.build());
    }
}
