/*
 * Wraps an API tracer. spanBuilder returns a wrapped builder for a span with the given name.
 */
package valvirel.otel;

public class Tracer {
  final valvirel.otel.io.opentelemetry.api.trace.Tracer inner;
  Tracer(valvirel.otel.io.opentelemetry.api.trace.Tracer inner) {
    this.inner = inner;
  }

  public SpanBuilder spanBuilder(String spanName) {
    return new SpanBuilder(inner.spanBuilder(spanName));
  }
}
