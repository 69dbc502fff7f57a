/*
 * Collects attributes by forwarding every put, remove and filter call to one inner OpenTelemetry
 * builder and returning itself for chaining; build then wraps the inner result as an Attributes.
 * Typed keys are unwrapped to their inner keys, while String keys and their values pass straight
 * through.
 */
package valvirel.otel;

import java.util.List;

public class AttributesBuilder {
    final valvirel.otel.io.opentelemetry.api.common.AttributesBuilder inner;

    AttributesBuilder(valvirel.otel.io.opentelemetry.api.common.AttributesBuilder inner) {
        this.inner = inner;
    }

    public Attributes build() {
        return new Attributes(inner.build());
    }

    /**
     * Lets an int be stored under a long key; the call goes to the inner builder's overload for
     * that pair of types.
     */
    public <T> AttributesBuilder put(AttributeKey<Long> key, int value) {
        inner.put(key.inner, value);
        return this;
    }

    /**
     * With a list key, separate elements such as put(key, "a", "b") select this varargs form and
     * arrive as one array.
     */
    public <T> AttributesBuilder put(AttributeKey<List<T>> key, T... value) {
        inner.put(key.inner, value);
        return this;
    }

    public <T> AttributesBuilder put(AttributeKey<T> key, T value) {
        inner.put(key.inner, value);
        return this;
    }

    public AttributesBuilder put(String key, boolean value) {
        inner.put(key, value);
        return this;
    }

    public AttributesBuilder put(String key, boolean... value) {
        inner.put(key, value);
        return this;
    }

    public AttributesBuilder put(String key, double value) {
        inner.put(key, value);
        return this;
    }

    public AttributesBuilder put(String key, double... value) {
        inner.put(key, value);
        return this;
    }

    public AttributesBuilder put(String key, long value) {
        inner.put(key, value);
        return this;
    }

    public AttributesBuilder put(String key, long... value) {
        inner.put(key, value);
        return this;
    }

    public AttributesBuilder put(String key, String value) {
        inner.put(key, value);
        return this;
    }

    public AttributesBuilder put(String key, String... value) {
        inner.put(key, value);
        return this;
    }

    public AttributesBuilder putAll(Attributes attributes) {
        inner.putAll(attributes.inner);
        return this;
    }

    public AttributesBuilder remove(AttributeKey<?> key) {
        inner.remove(key.inner);
        return this;
    }

    /**
     * Each inner key is wrapped in a new AttributeKey before the test, so predicates must compare
     * keys with equals, not identity.
     */
    public AttributesBuilder removeIf(Predicate predicate) {
        inner.removeIf(k -> predicate.test(new AttributeKey<>(k)));
        return this;
    }

    public interface Predicate {
        boolean test(AttributeKey<?> key);
    }
}
