/*
 * Fills in one log record on an inner OpenTelemetry builder and ends with emit. Every setter
 * forwards to the inner builder, unwrapping the Attributes, AttributeKey, Value and Severity
 * wrappers, and returns this so that calls chain before emit.
 */
package valvirel.otel;

import java.util.concurrent.TimeUnit;

public class LogRecordBuilder {
    final valvirel.otel.io.opentelemetry.api.logs.LogRecordBuilder inner;

    LogRecordBuilder(valvirel.otel.io.opentelemetry.api.logs.LogRecordBuilder inner) {
        this.inner = inner;
    }

    /**
     * Ends the chain: emit returns nothing, so every setting has to be made before this call.
     */
    public void emit() {
        inner.emit();
    }

    public LogRecordBuilder setAllAttributes(Attributes attributes) {
        inner.setAllAttributes(attributes.inner);
        return this;
    }

    /**
     * The key's type parameter ties the value type to the key, so a key from longKey only takes a
     * Long here.
     */
    public <T> LogRecordBuilder setAttribute(AttributeKey<T> key, T value) {
        inner.setAttribute(key.inner, value);
        return this;
    }

    public LogRecordBuilder setAttribute(String key, boolean value) {
        inner.setAttribute(key, value);
        return this;
    }

    public LogRecordBuilder setAttribute(String key, double value) {
        inner.setAttribute(key, value);
        return this;
    }

    public LogRecordBuilder setAttribute(String key, long value) {
        inner.setAttribute(key, value);
        return this;
    }

    public LogRecordBuilder setAttribute(String key, String value) {
        inner.setAttribute(key, value);
        return this;
    }

    public LogRecordBuilder setBody(Value<?> body) {
        inner.setBody(body.inner);
        return this;
    }

    public LogRecordBuilder setBody(String body) {
        inner.setBody(body);
        return this;
    }

    public LogRecordBuilder setEventName(String name) {
        inner.setEventName(name);
        return this;
    }

    /**
     * The time is given as an amount plus its unit, for example 1500 with TimeUnit.MILLISECONDS,
     * and both go unchanged to the inner builder.
     */
    public LogRecordBuilder setObservedTimestamp(long observedTimestamp, TimeUnit timeUnit) {
        inner.setObservedTimestamp(observedTimestamp, timeUnit);
        return this;
    }

    public LogRecordBuilder setSeverity(Severity severity) {
        inner.setSeverity(severity.inner);
        return this;
    }

    public LogRecordBuilder setSeverityText(String severityText) {
        inner.setSeverityText(severityText);
        return this;
    }

    public LogRecordBuilder setTimestamp(long timestamp, TimeUnit timeUnit) {
        inner.setTimestamp(timestamp, timeUnit);
        return this;
    }
}
