/*
 * Builds agent options from key/value pairs, starts telemetry against a local OTLP receiver stub
 * and checks which signals reach which HTTP paths. It also checks that createConfig returns no
 * configuration for two disabled setups. The first test depends on call order: a metric recorded
 * before initializeTelemetry must not reach the receiver, while the metric, histogram, self-test
 * log and span produced after it must.
 */
package valvirel.otel;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oceanic.ai.CapabilityContainer;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.stubs.otlp.OtlpReceiver;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.metrics.Metrics;

/**
 * With telemetry on, the recompile metrics, self-test failure logs and traces reach the
 * OTLP receiver at the endpoint resolved against the controller host; with it off there is no
 * configuration to send with.
 */
class TelemetryTest
{
  private static AgentOptions options(String... keyValues)
  {
    Map<String, String> settings = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      settings.put("oceanic." + keyValues[i], keyValues[i + 1]);
    }
    return new AgentOptions(settings);
  }

  @Test
  void metricsLogsAndTracesReachTheReceiver() throws Exception
  {
    // recorded before telemetry starts: dropped, not failing
    Metrics.RECOMPILER_CLASSES_RECOMPILED_COUNTER.add(1L, Attributes.of(Metrics.RECOMPILER_TYPE, "before_start", Metrics.CLASS_VERSION, 61L, Metrics.SUCCESS, true));
    // Publishes the privileged context under its capability name before telemetry starts;
    // setCapabilities replaces any map published earlier.
    CapabilityContainer.setCapabilities(Map.of("privileges.agentPrivilegedContext", new SimplePrivilegedContext()));
    try (OtlpReceiver receiver = OtlpReceiver.start()) {
      OpenTelemetry.INSTANCE = null; // initialize acts once per JVM
      // The relative endpoint /otel is joined to the plain-http controller address, and the
      // receiver is then awaited on /otel/v1/metrics, /otel/v1/logs and /otel/v1/traces. A
      // one-second flush interval keeps exports within the waits below.
      TelemetryInitialization.initializeTelemetry(options("telemetry.Endpoint", "/otel", "ControllerHost", "127.0.0.1",
          "ControllerPort", String.valueOf(receiver.getPort()), "ControllerSecure", "false", "telemetry.TracingEnabled", "true",
          "telemetry.FlushIntervalSeconds", "1", "telemetry.ResourceAttributes", "team=blue"));

      Attributes attributes = Attributes.of(Metrics.RECOMPILER_TYPE, "agent_recompiler", Metrics.CLASS_VERSION, 61L, Metrics.SUCCESS, true);
      Metrics.RECOMPILER_CLASSES_RECOMPILED_COUNTER.add(1L, attributes);
      Metrics.RECOMPILER_CLASSES_RECOMPILE_DURATION.record(2.5, attributes);
      BuiltInSelfTest.LOGGING.failIfEnabled("disk full");
      OpenTelemetry.getTracer("test").spanBuilder("recompile-span").startSpan().end();

      // The first wait on each path allows 20 s for an export and prints the paths received so far
      // on failure; later waits on the same path allow 5 s.
      assertTrue(receiver.await("/otel/v1/metrics", "recompiler.classes.recompiled", 20000), receiver.getPaths().toString());
      assertTrue(receiver.await("/otel/v1/metrics", "agent_recompiler", 5000));
      assertTrue(receiver.await("/otel/v1/metrics", "recompiler.classes.recompile.duration", 5000));
      assertTrue(receiver.await("/otel/v1/metrics", "team", 5000));
      // Only 100 ms is allowed here because exports are already flowing; the attribute value
      // recorded before start must be absent.
      assertTrue(!receiver.await("/otel/v1/metrics", "before_start", 100));
      assertTrue(receiver.await("/otel/v1/logs", "bist_failure", 20000), receiver.getPaths().toString());
      assertTrue(receiver.await("/otel/v1/logs", "disk full", 5000));
      assertTrue(receiver.await("/otel/v1/traces", "recompile-span", 20000), receiver.getPaths().toString());
    }
  }

  @Test
  void nothingToSendWithTelemetryOff()
  {
    // An explicit Enabled=false gives null even with an absolute endpoint.
    assertNull(TelemetryInitialization.createConfig(options("telemetry.Enabled", "false", "telemetry.Endpoint", "http://127.0.0.1:4318")));
    // A relative endpoint with no controller host set also gives null.
    assertNull(TelemetryInitialization.createConfig(options("telemetry.Endpoint", "/otel")));
  }
}
