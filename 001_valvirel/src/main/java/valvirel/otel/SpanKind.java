/*
 * Mirrors the API's span kinds. Each constant holds its API value in inner for passing down, and
 * fromInner maps an API value back.
 */
package valvirel.otel;

public enum SpanKind {
  CLIENT(valvirel.otel.io.opentelemetry.api.trace.SpanKind.CLIENT),
  CONSUMER(valvirel.otel.io.opentelemetry.api.trace.SpanKind.CONSUMER),
  INTERNAL(valvirel.otel.io.opentelemetry.api.trace.SpanKind.INTERNAL),
  PRODUCER(valvirel.otel.io.opentelemetry.api.trace.SpanKind.PRODUCER),
  SERVER(valvirel.otel.io.opentelemetry.api.trace.SpanKind.SERVER);
  final valvirel.otel.io.opentelemetry.api.trace.SpanKind inner;
  SpanKind(valvirel.otel.io.opentelemetry.api.trace.SpanKind inner) {
    this.inner = inner;
  }
  /**
   * Each listed API kind maps to the constant of the same name. Any other value throws
   * IllegalArgumentException, and null throws NullPointerException from the switch.
   */
  static SpanKind fromInner(valvirel.otel.io.opentelemetry.api.trace.SpanKind inner) {
    return switch (inner) {
      case CLIENT -> CLIENT;
      case CONSUMER -> CONSUMER;
      case INTERNAL -> INTERNAL;
      case PRODUCER -> PRODUCER;
      case SERVER -> SERVER;
      default -> throw new IllegalArgumentException("Unknown SpanKind: " + inner);
    };
  }
}
