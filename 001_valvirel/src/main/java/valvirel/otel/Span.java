/*
 * Wraps an API span so that callers record events, attributes, status and the span's end without
 * touching API types. Every mutator passes straight to inner and returns this, so calls can chain.
 * Attributes, AttributeKey and StatusCode arguments are unwrapped through their inner fields, so
 * passing null for one fails on that dereference before the API sees it.
 */
package valvirel.otel;

import java.util.concurrent.TimeUnit;

public class Span {
  /**
   * The wrapped span that receives every call, fixed at construction.
   */
  final valvirel.otel.io.opentelemetry.api.trace.Span inner;

  Span(valvirel.otel.io.opentelemetry.api.trace.Span inner) {
    this.inner = inner;
  }

  public Span addEvent(String name) {
    inner.addEvent(name);
    return this;
  }

  public Span addEvent(String name, long timestamp, TimeUnit unit) {
    inner.addEvent(name, timestamp, unit);
    return this;
  }

  public Span addEvent(String name, Attributes attributes) {
    inner.addEvent(name, attributes.inner);
    return this;
  }

  public Span addEvent(String name, Attributes attributes, long timestamp, TimeUnit unit) {
    inner.addEvent(name, attributes.inner, timestamp, unit);
    return this;
  }

  /**
   * Looks up the span active in the current context and wraps it in a fresh object, so two calls
   * never return the same wrapper, even for one span.
   */
  public static Span current() {
    return new Span(valvirel.otel.io.opentelemetry.api.trace.Span.current());
  }

  public void end() {
    inner.end();
  }

  public void end(long timestamp, TimeUnit timeUnit) {
    inner.end(timestamp, timeUnit);
  }

  public static Span getInvalid() {
    return new Span(valvirel.otel.io.opentelemetry.api.trace.Span.getInvalid());
  }

  public boolean isRecording() {
    return inner.isRecording();
  }

  public Span recordException(Throwable throwable) {
    inner.recordException(throwable);
    return this;
  }

  public Span recordException(Throwable throwable, Attributes additionalAttributes) {
    inner.recordException(throwable, additionalAttributes.inner);
    return this;
  }

  public Span setAllAttributes(Attributes attributes) {
    inner.setAllAttributes(attributes.inner);
    return this;
  }

  /**
   * Lets an int be passed with a Long key. In the generic overload below, T becomes Long and an
   * int argument cannot box to Long, so setAttribute(longKey, 5) would not compile without this
   * overload.
   */
  public Span setAttribute(AttributeKey<Long> key, int value) {
    inner.setAttribute(key.inner, value);
    return this;
  }

  public <T> Span setAttribute(AttributeKey<T> key, T value) {
    inner.setAttribute(key.inner, value);
    return this;
  }

  public Span setAttribute(String key, boolean value) {
    inner.setAttribute(key, value);
    return this;
  }

  public Span setAttribute(String key, double value) {
    inner.setAttribute(key, value);
    return this;
  }

  public Span setAttribute(String key, long value) {
    inner.setAttribute(key, value);
    return this;
  }

  public Span setAttribute(String key, String value) {
    inner.setAttribute(key, value);
    return this;
  }

  public Span setStatus(StatusCode statusCode) {
    inner.setStatus(statusCode.inner);
    return this;
  }

  public Span setStatus(StatusCode statusCode, String description) {
    inner.setStatus(statusCode.inner, description);
    return this;
  }

  public Span updateName(String name) {
    inner.updateName(name);
    return this;
  }
}
