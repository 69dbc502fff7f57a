/*
 * Hands out logger wrappers by forwarding each request to the inner OpenTelemetry logs provider.
 * Each call wraps the inner result in a new Logger or LoggerBuilder.
 */
package valvirel.otel;

public class LoggerProvider {

    final valvirel.otel.io.opentelemetry.api.logs.LoggerProvider inner;

    LoggerProvider(valvirel.otel.io.opentelemetry.api.logs.LoggerProvider inner) {
        this.inner = inner;
    }

    public Logger get(String instrumentationScopeName) {
        return new Logger(inner.get(instrumentationScopeName));
    }

    public LoggerBuilder loggerBuilder(String instrumentationScopeName) {
        return new LoggerBuilder(inner.loggerBuilder(instrumentationScopeName));
    }

}
