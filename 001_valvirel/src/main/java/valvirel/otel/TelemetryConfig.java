/*
 * Holds the settings used to build telemetry: a required base endpoint, plus tracing, sample rate,
 * resource attributes, excluded metrics and flush interval. Each of these keeps its default until
 * a setter replaces it.
 */
package valvirel.otel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.utils.StringUtils;

public class TelemetryConfig {
  private final String baseEndpoint;
  private boolean tracingEnabled = false;
  private double traceSampleRate = 1.0;

  private HashMap<String, String> resourceAttributes = new HashMap<>();
  private String[] excludedMetrics = new String[0];
  private int flushIntervalSeconds = 60;

  /**
   * A blank endpoint is rejected here, so every instance has a non-blank base endpoint. Callers
   * that have no endpoint must skip creating a config.
   */
  public TelemetryConfig(String baseEndpoint) {
    if (StringUtils.isBlank(baseEndpoint)) {
      throw new IllegalArgumentException("Base endpoint cannot be null or empty");
    }
    this.baseEndpoint = baseEndpoint;
  }

  public String getBaseEndpoint() {
    return baseEndpoint;
  }

  public void setTracingEnabled(boolean enabled) {
    this.tracingEnabled = enabled;
  }

  public boolean isTracingEnabled() {
    return tracingEnabled;
  }

  public void setTraceSampleRate(double rate) {
    this.traceSampleRate = rate;
  }

  public double getTraceSampleRate() {
    return traceSampleRate;
  }

  /**
   * A repeated key replaces the earlier value, so the last addition wins.
   */
  public void addResourceAttribute(String key, String value) {
    this.resourceAttributes.put(key, value);
  }

  public void addResourceAttributes(Map<String, String> attributes) {
    this.resourceAttributes.putAll(attributes);
  }

  /**
   * Returns a read-only view over the live map, so attributes added later still show through it.
   */
  public Map<String, String> getResourceAttributes() {
    return Collections.unmodifiableMap(resourceAttributes);
  }

  /**
   * The array is stored as given, not copied, and the getter returns that same array.
   */
  public void setExcludedMetrics(String[] metrics) {
    this.excludedMetrics = metrics;
  }

  public String[] getExcludedMetrics() {
    return excludedMetrics;
  }

  public void setFlushIntervalSeconds(int seconds) {
    this.flushIntervalSeconds = seconds;
  }

  public int getFlushIntervalSeconds() {
    return flushIntervalSeconds;
  }
}
