/*
 * Turns agent options into a TelemetryConfig and passes it to OpenTelemetry.initialize. That call
 * builds the SDK from the config, or falls back to a no-op instance when the config is null.
 * createConfig returns null when telemetry is switched off or no endpoint can be formed. Otherwise
 * it adds the fixed resource attributes first and the user-supplied ones after them.
 */
package valvirel.otel;

import java.io.IOException;
import java.util.UUID;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.OceanicJarAgentConfig;
import valvirel.core.env.JarManifestHelper;
import valvirel.core.utils.StringUtils;

public class TelemetryInitialization {
  private static final String SERVICE_NAME_KEY = "service.name";
  private static final String SERVICE_NAME_VALUE = "oceanic-agent";
  private static final String DEPLOYMENT_ENVIRONMENT_NAME_KEY = "deployment.environment.name";
  private static final String DEPLOYMENT_ENVIRONMENT_NAME_VALUE = "default";
  private static final String SERVICE_INSTANCE_ID_KEY = "service.instance.id";
  private static final String SERVICE_VERSION_KEY = "service.version";

  public static void initializeTelemetry(AgentOptions options) {
    TelemetryConfig config = createConfig(options);
    OpenTelemetry.initialize(config);
  }

  static TelemetryConfig createConfig(AgentOptions options) {
    boolean telemetryEnabled = options.get(OceanicJarAgentConfig.TELEMETRY_ENABLED).getValue();
    var baseEndpoint = options.get(OceanicJarAgentConfig.TELEMETRY_ENDPOINT).getValue();
    if (!telemetryEnabled || StringUtils.isBlank(baseEndpoint)) {
      return null;
    }
    if (baseEndpoint.startsWith("/")) {
      var host = options.get(OceanicJarAgentConfig.MC_CONTROLLER_HOST).getValue();
      if (StringUtils.isBlank(host)) {
        return null;
      }
      int port = options.get(OceanicJarAgentConfig.MC_CONTROLLER_PORT).getValue();
      boolean isSecure = options.get(OceanicJarAgentConfig.MC_CONTROLLER_SECURE).getValue();
      String portString = port == 0 ? "" : (":" + port);
      String protocol = isSecure ? "https://" : "http://";
      baseEndpoint = protocol + host + portString + baseEndpoint;
    }

    TelemetryConfig config = new TelemetryConfig(baseEndpoint);

    config.setTracingEnabled(options.get(OceanicJarAgentConfig.TELEMETRY_TRACING_ENABLED).getValue());

    config.addResourceAttribute(SERVICE_NAME_KEY, SERVICE_NAME_VALUE);
    // A new random id is made on every call, so each created config names a distinct instance.
    config.addResourceAttribute(SERVICE_INSTANCE_ID_KEY, UUID.randomUUID().toString());
    config.addResourceAttribute(DEPLOYMENT_ENVIRONMENT_NAME_KEY, DEPLOYMENT_ENVIRONMENT_NAME_VALUE);
    config.addResourceAttribute(SERVICE_VERSION_KEY, getVersion());
    // Each entry splits at the first "=" only, so "team=a=b" gives key "team" and value "a=b".
    // Entries with no "=" are skipped. Because these entries are added after the fixed attributes
    // above, one with the same key replaces the fixed value.
    for (var keyValue : options.get(OceanicJarAgentConfig.TELEMETRY_RESOURCE_ATTRIBUTES).getValue()) {
      String[] parts = keyValue.split("=", 2);
      if (parts.length >= 2) {
        config.addResourceAttribute(parts[0], parts[1]);
      }
    }

    config.setExcludedMetrics(options.get(OceanicJarAgentConfig.TELEMETRY_EXCLUDED_METRICS).getValue());

    config.setFlushIntervalSeconds(options.get(OceanicJarAgentConfig.TELEMETRY_FLUSH_INTERVAL_SECONDS).getValue());

    return config;
  }

  /**
   * Returns "unknown" when reading the manifest version throws IOException.
   */
  private static String getVersion() {
    try {
      return JarManifestHelper.getImplementationVersion();
    } catch (IOException e) {
      return "unknown";
    }
  }
}
