/*
 * Wraps an OpenTelemetry common value and tags it with a Java type T that matches the kind of
 * value held. T is checked only at compile time, because the wrapped value is stored as Value<?>.
 * Each factory converts its argument to the wrapped library form, unwrapping nested KeyValue and
 * Value wrappers through their inner fields. The private constructor means instances come only
 * from these factories.
 */
package valvirel.otel;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class Value<T> {


	final valvirel.otel.io.opentelemetry.api.common.Value<?> inner;

	private Value(valvirel.otel.io.opentelemetry.api.common.Value<?> inner) {
		this.inner = inner;
	}


		public static Value<Boolean> of(boolean value) {
            return new Value<>(valvirel.otel.io.opentelemetry.api.common.Value.of(value));
        }

		public static Value<ByteBuffer> of(byte[] value) {
            return new Value<>(valvirel.otel.io.opentelemetry.api.common.Value.of(value));
        }

		public static Value<Double> of(double value) {
            return new Value<>(valvirel.otel.io.opentelemetry.api.common.Value.of(value));
        }

		public static Value<Long> of(long value) {
            return new Value<>(valvirel.otel.io.opentelemetry.api.common.Value.of(value));
        }

		/**
		 * Copies each wrapper's inner KeyValue into an array of the same length and order; no
		 * arguments give an empty array, and a null element throws NullPointerException when its
		 * inner field is read.
		 */
		public static Value<List<KeyValue>> of(KeyValue... value) {
			valvirel.otel.io.opentelemetry.api.common.KeyValue[] innerArray = new valvirel.otel.io.opentelemetry.api.common.KeyValue[value.length];
			for (int i = 0; i < value.length; i++) {
				innerArray[i] = value[i].inner;
			}
            return new Value<>(valvirel.otel.io.opentelemetry.api.common.Value.of(innerArray));
        }

		/**
		 * Same unwrapping as the KeyValue form, producing an array value whose elements keep their
		 * given order.
		 */
		public static Value<List<Value<?>>> of(Value<?>... value) {
			valvirel.otel.io.opentelemetry.api.common.Value<?>[] innerArray = new valvirel.otel.io.opentelemetry.api.common.Value[value.length];
			for (int i = 0; i < value.length; i++) {
				innerArray[i] = value[i].inner;
			}
			return new Value<>(valvirel.otel.io.opentelemetry.api.common.Value.of(innerArray));
		}

		public static Value<String> of(String value) {
            return new Value<>(valvirel.otel.io.opentelemetry.api.common.Value.of(value));
        }

		/**
		 * List form of the varargs factory above, so a list and an array with the same elements
		 * give equal contents.
		 */
		public static Value<List<Value<?>>> of(List<Value<?>> value) {
			valvirel.otel.io.opentelemetry.api.common.Value<?>[] innerArray = new valvirel.otel.io.opentelemetry.api.common.Value[value.size()];
			for (int i = 0; i < value.size(); i++) {
				innerArray[i] = value.get(i).inner;
			}
            return new Value<>(valvirel.otel.io.opentelemetry.api.common.Value.of(innerArray));
        }

		/**
		 * Each map entry becomes a KeyValue of its key and unwrapped value, in the map's iteration
		 * order; i advances once per entry, so the array sized from size() is filled exactly.
		 */
		public static Value<List<KeyValue>> of(Map<String, Value<?>> value) {
			valvirel.otel.io.opentelemetry.api.common.KeyValue[] innerArray = new valvirel.otel.io.opentelemetry.api.common.KeyValue[value.size()];
			int i = 0;
			for (Map.Entry<String, Value<?>> entry : value.entrySet()) {
				innerArray[i++] = valvirel.otel.io.opentelemetry.api.common.KeyValue.of(entry.getKey(), entry.getValue().inner);
			}
            return new Value<>(valvirel.otel.io.opentelemetry.api.common.Value.of(innerArray));
        }
}
