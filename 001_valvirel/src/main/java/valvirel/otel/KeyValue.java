/*
 * Pairs a String key with a Value by unwrapping the Value and wrapping the inner key-value pair
 * that the inner of creates.
 */
package valvirel.otel;

public class KeyValue {
    final valvirel.otel.io.opentelemetry.api.common.KeyValue inner;

    KeyValue(valvirel.otel.io.opentelemetry.api.common.KeyValue inner) {
        this.inner = inner;
    }

    public static KeyValue of(String key, Value<?> value) {
        return new KeyValue(valvirel.otel.io.opentelemetry.api.common.KeyValue.of(key, value.inner));
    }
}
