/*
 * Collects the settings for a new span on the wrapped API builder: attributes, kind, parent choice
 * and start time. startSpan then wraps the built span in this package's Span. Each setter forwards
 * to inner and returns this, so calls chain and the settings build up on one underlying builder.
 */
package valvirel.otel;

import java.util.concurrent.TimeUnit;

public class SpanBuilder {
  final valvirel.otel.io.opentelemetry.api.trace.SpanBuilder inner;
  SpanBuilder(valvirel.otel.io.opentelemetry.api.trace.SpanBuilder inner) {
    this.inner = inner;
  }

  public SpanBuilder setAllAttributes(Attributes attributes) {
    inner.setAllAttributes(attributes.inner);
    return this;
  }

  /**
   * Takes an int with a Long key, since an int argument cannot box to Long in the generic overload
   * below.
   */
  public SpanBuilder setAttribute(AttributeKey<Long> key, int value) {
    inner.setAttribute(key.inner, value);
    return this;
  }

  public <T> SpanBuilder setAttribute(AttributeKey<T> key, T value) {
    inner.setAttribute(key.inner, value);
    return this;
  }

  public <T> SpanBuilder setAttribute(String key, boolean value) {
    inner.setAttribute(key, value);
    return this;
  }

  public SpanBuilder setAttribute(String key, double value) {
    inner.setAttribute(key, value);
    return this;
  }

  public SpanBuilder setAttribute(String key, long value) {
    inner.setAttribute(key, value);
    return this;
  }

  public SpanBuilder setAttribute(String key, String value) {
    inner.setAttribute(key, value);
    return this;
  }

  public SpanBuilder setNoParent() {
    inner.setNoParent();
    return this;
  }

  public SpanBuilder setSpanKind(SpanKind spanKind) {
    inner.setSpanKind(spanKind.inner);
    return this;
  }

  public SpanBuilder setStartTimestamp(long startTimestamp, TimeUnit timeUnit) {
    inner.setStartTimestamp(startTimestamp, timeUnit);
    return this;
  }

  public Span startSpan() {
    return new Span(inner.startSpan());
  }
}
