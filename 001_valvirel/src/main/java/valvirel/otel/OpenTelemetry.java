/*
 * Holds one process-wide OpenTelemetry API instance and hands out this package's wrapper types
 * around what it returns. initialize must run before any getter, because INSTANCE starts null and
 * every getter dereferences it. Once an instance exists, later initialize calls leave it in place.
 * A null config gives the API's no-op instance, so telemetry calls still work but record nothing.
 */
package valvirel.otel;

import valvirel.otel.impl.OpenTelemetrySdkConfig;

public class OpenTelemetry {
  static valvirel.otel.io.opentelemetry.api.OpenTelemetry INSTANCE;

  /**
   * Always returns true and makes no check on the instance or its state.
   */
  public static boolean hasOpenTelemetry() {
    return true;
  }

  public static void initialize(TelemetryConfig config) {
    if (INSTANCE == null) {
      if (config != null) {
        // Create OpenTelemetry SDK instance from config
        INSTANCE = OpenTelemetrySdkConfig.createOpenTelemetrySdk(config);
      } else {
        INSTANCE = valvirel.otel.io.opentelemetry.api.OpenTelemetry.noop();
      }
    }
  }

  /**
   * Each call builds a new wrapper, so two calls for the same scope name return distinct wrapper
   * objects.
   */
  public static Meter getMeter(String instrumentationScopeName) {
    return new Meter(INSTANCE.getMeter(instrumentationScopeName));
  }

  public static LoggerProvider getLogsBridge() {
    return new LoggerProvider(INSTANCE.getLogsBridge());
  }

  public static MeterProvider getMeterProvider() {
    return new MeterProvider(INSTANCE.getMeterProvider());
  }

  public static Tracer getTracer(String instrumentationScopeName) {
    return new Tracer(INSTANCE.getTracer(instrumentationScopeName));
  }

  public static Tracer getTracer(String instrumentationScopeName, String instrumentationScopeVersion) {
    return new Tracer(INSTANCE.getTracer(instrumentationScopeName, instrumentationScopeVersion));
  }

  public static TracerProvider getTracerProvider() {
    return new TracerProvider(INSTANCE.getTracerProvider());
  }

  public static MeterBuilder meterBuilder(String instrumentationScopeName) {
    return new MeterBuilder(INSTANCE.meterBuilder(instrumentationScopeName));
  }

  public static TracerBuilder tracerBuilder(String instrumentationScopeName) {
    return new TracerBuilder(INSTANCE.tracerBuilder(instrumentationScopeName));
  }
}
