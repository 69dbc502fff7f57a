package valvirel.otel;

/**
 * Wraps an immutable set of OpenTelemetry attributes, so callers never touch the wrapped API type.
 */
public class Attributes {
    final valvirel.otel.io.opentelemetry.api.common.Attributes inner;

    Attributes(valvirel.otel.io.opentelemetry.api.common.Attributes inner) {
        this.inner = inner;
    }

    public static <T, U, V> Attributes of(AttributeKey<T> key1, T value1, AttributeKey<U> key2, U value2, AttributeKey<V> key3, V value3) {
        return new Attributes(valvirel.otel.io.opentelemetry.api.common.Attributes.of(key1.inner, value1, key2.inner, value2, key3.inner, value3));
    }
}
