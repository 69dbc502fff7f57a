/*
 * Wraps an inner logger; each logRecordBuilder call wraps the inner logger's record builder in a
 * new LogRecordBuilder.
 */
package valvirel.otel;

public class Logger {
    final valvirel.otel.io.opentelemetry.api.logs.Logger inner;

    Logger(valvirel.otel.io.opentelemetry.api.logs.Logger inner) {
        this.inner = inner;
    }

    public LogRecordBuilder logRecordBuilder() {
        return new LogRecordBuilder(inner.logRecordBuilder());
    }
}
