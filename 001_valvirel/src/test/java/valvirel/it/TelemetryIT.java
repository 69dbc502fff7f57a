/*
 * Starts an OtlpReceiver for each test and points the agent's telemetry endpoint at it. A run with
 * telemetry disabled must leave the receiver without any request. A run with Enabled left unset
 * must deliver recompiler metrics under /v1/metrics. A start that fails the environment self-test
 * must deliver a log naming the failure under /v1/logs.
 */
package valvirel.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oceanic.stubs.otlp.OtlpReceiver;

/**
 * Under the agent, with telemetry on, the classes recompiled while the application runs are
 * counted at the OTLP receiver, with their attributes; with telemetry off nothing is sent. A
 * self-test failure is logged to the receiver before the JVM ends.
 */
class TelemetryIT
{
    @Test
    void recompileMetricsReachTheReceiverOnlyWithTelemetryOn() throws Exception
    {
        try (OtlpReceiver receiver = OtlpReceiver.start())
        {
            // The disabled run comes first, while the receiver has seen nothing, so an empty path
            // list shows this run sent nothing.
            final AgentRun off = AgentRun.run(SampleApp.class, Arrays.asList("-Doceanic.ControllerPresent=false",
                    "-Doceanic.telemetry.Enabled=false", "-Doceanic.telemetry.Endpoint=" + receiver.getEndpoint()));
            assertEquals(0, off.exitCode, off.toString());
            assertTrue(receiver.getPaths().isEmpty(), receiver.getPaths().toString());

            // Enabled is not set here, so this run depends on telemetry being on by default.
            final AgentRun on = AgentRun.run(SampleApp.class, Arrays.asList("-Doceanic.ControllerPresent=false",
                    "-Doceanic.telemetry.Endpoint=" + receiver.getEndpoint()), "x");
            assertEquals(0, on.exitCode, on.toString());
            assertTrue(on.output.contains("sample X"), on.toString());
            // The first metric gets up to 10000 ms to arrive; the later checks get 1000 ms each.
            assertTrue(receiver.await("/v1/metrics", "recompiler.classes.recompiled", 10000), receiver.getPaths() + "\n" + on);
            assertTrue(receiver.await("/v1/metrics", "recompiler.classes.recompile.duration", 1000));
            assertTrue(receiver.await("/v1/metrics", "class.version", 1000));
        }
    }

    @Test
    void selfTestFailureLogReachesTheReceiver(@TempDir final File temp) throws Exception
    {
        try (OtlpReceiver receiver = OtlpReceiver.start())
        {
            final AgentRun run = AgentRun.run(AgentRun.homeWithMalformedCoreClass(temp), SampleApp.class, Arrays.asList(
                    "-Doceanic.ControllerPresent=false", "-Doceanic.debug.bist=environment", "-Doceanic.telemetry.Endpoint=" + receiver.getEndpoint()));
            // A non-zero exit together with the logs arriving shows the failure was sent before
            // the JVM ended.
            assertNotEquals(0, run.exitCode, run.toString());
            assertTrue(receiver.await("/v1/logs", "bist_failure", 5000), receiver.getPaths() + "\n" + run);
            assertTrue(receiver.await("/v1/logs", "Malformed", 1000));
        }
    }
}
