/*
 * Mirrors the API's three span status codes. inner carries the API value that Span.setStatus
 * passes down.
 */
package valvirel.otel;

public enum StatusCode {
  ERROR(valvirel.otel.io.opentelemetry.api.trace.StatusCode.ERROR),
  OK(valvirel.otel.io.opentelemetry.api.trace.StatusCode.OK),
  UNSET(valvirel.otel.io.opentelemetry.api.trace.StatusCode.UNSET);
  final valvirel.otel.io.opentelemetry.api.trace.StatusCode inner;
  StatusCode(valvirel.otel.io.opentelemetry.api.trace.StatusCode inner) {
    this.inner = inner;
  }
  /**
   * Maps by name, so the API's OK returns OK. Unlisted values throw IllegalArgumentException.
   */
  static StatusCode fromInner(valvirel.otel.io.opentelemetry.api.trace.StatusCode inner) {
    return switch (inner) {
      case ERROR -> ERROR;
      case OK -> OK;
      case UNSET -> UNSET;
      default -> throw new IllegalArgumentException("Unknown StatusCode: " + inner);
    };
  }
}
