/*
 * Wraps an OpenTelemetry API attribute key in a type of this package, so callers name typed keys
 * without touching the inner API directly. Each static factory builds the matching inner key for
 * one value type, or a list of that type, and wraps it. The package-private constructor and inner
 * field let the other wrappers here unwrap the key when attributes are put or set.
 */
package valvirel.otel;

import java.util.List;

public class AttributeKey<T> {
    final valvirel.otel.io.opentelemetry.api.common.AttributeKey<T> inner;

    AttributeKey(valvirel.otel.io.opentelemetry.api.common.AttributeKey<T> inner) {
        this.inner = inner;
    }

    public static AttributeKey<List<Boolean>> booleanArrayKey(String key) {
        return new AttributeKey<>(valvirel.otel.io.opentelemetry.api.common.AttributeKey.booleanArrayKey(key));
    }

    public static AttributeKey<Boolean> booleanKey(String key) {
        return new AttributeKey<>(valvirel.otel.io.opentelemetry.api.common.AttributeKey.booleanKey(key));
    }

    public static AttributeKey<List<Double>> doubleArrayKey(String key) {
        return new AttributeKey<>(valvirel.otel.io.opentelemetry.api.common.AttributeKey.doubleArrayKey(key));
    }

    public static AttributeKey<Double> doubleKey(String key) {
        return new AttributeKey<>(valvirel.otel.io.opentelemetry.api.common.AttributeKey.doubleKey(key));
    }

    public static AttributeKey<List<Long>> longArrayKey(String key) {
        return new AttributeKey<>(valvirel.otel.io.opentelemetry.api.common.AttributeKey.longArrayKey(key));
    }

    public static AttributeKey<Long> longKey(String key) {
        return new AttributeKey<>(valvirel.otel.io.opentelemetry.api.common.AttributeKey.longKey(key));
    }

    public static AttributeKey<List<String>> stringArrayKey(String key) {
        return new AttributeKey<>(valvirel.otel.io.opentelemetry.api.common.AttributeKey.stringArrayKey(key));
    }

    public static AttributeKey<String> stringKey(String key) {
        return new AttributeKey<>(valvirel.otel.io.opentelemetry.api.common.AttributeKey.stringKey(key));
    }

    /**
     * Two wrappers are equal when their inner keys are equal, so keys from separate factory calls,
     * or keys rewrapped in removeIf, count as one key; hashCode agrees with this by hashing the
     * same inner key.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof AttributeKey &&
               this.inner.equals(((AttributeKey) obj).inner);
    }

    @Override
    public int hashCode() {
        return this.inner.hashCode();
    }
}
