package valvirel.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import oceanic.stubs.otlp.OtlpReceiver;

/**
 * Job 16 under the agent: with telemetry on, the classes recompiled while the application runs are
 * counted at the OTLP receiver, with their attributes; with telemetry off nothing is sent.
 */
class TelemetryIT
{
    @Test
    void recompileMetricsReachTheReceiverOnlyWithTelemetryOn() throws Exception
    {
        try (OtlpReceiver receiver = OtlpReceiver.start())
        {
            final AgentRun off = AgentRun.run(SampleApp.class, Arrays.asList("-Doceanic.ControllerPresent=false",
                    "-Doceanic.telemetry.Enabled=false", "-Doceanic.telemetry.Endpoint=" + receiver.getEndpoint()));
            assertEquals(0, off.exitCode, off.toString());
            assertTrue(receiver.getPaths().isEmpty(), receiver.getPaths().toString());

            final AgentRun on = AgentRun.run(SampleApp.class, Arrays.asList("-Doceanic.ControllerPresent=false",
                    "-Doceanic.telemetry.Endpoint=" + receiver.getEndpoint()), "x");
            assertEquals(0, on.exitCode, on.toString());
            assertTrue(on.output.contains("sample X"), on.toString());
            assertTrue(receiver.await("/v1/metrics", "recompiler.classes.recompiled", 10000), receiver.getPaths() + "\n" + on);
            assertTrue(receiver.await("/v1/metrics", "recompiler.classes.recompile.duration", 1000));
            assertTrue(receiver.await("/v1/metrics", "class.version", 1000));
        }
    }
}
