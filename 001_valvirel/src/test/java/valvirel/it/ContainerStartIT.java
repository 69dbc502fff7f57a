/*
 * Launches applications under the agent in separate JVMs through AgentRun and judges each run by
 * its exit code and console output. A normal start must leave the application's output intact and
 * print the boot lines. A home folder missing core.jar or core-t.jar must stop the JVM with an
 * error before main runs. Loading the agent jar into an already running JVM through the attach API
 * must be rejected, and the target must print why. Each test works in its own JUnit temporary
 * folder.
 */
package valvirel.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.VirtualMachine;

/** Premain starts the container and the core without a controller; the application runs unchanged. */
class ContainerStartIT
{
    @Test
    void applicationRunsUnchangedUnderTheAgent(@TempDir final Path dir) throws Exception
    {
        // SampleApp gets "x" and "y", so it prints "sample X Y" and then "a;b;c 10", where 10 is
        // the length of "sample X Y" (6 + 2 + 2). ControllerPresent=false keeps the start from
        // needing a controller, and the boot-log checks below depend on ShowStart=true.
        final AgentRun run = AgentRun.run(SampleApp.class,
                AgentRun.ownClassPath(dir.toFile(), SampleApp.class, "-Doceanic.ControllerPresent=false", "-Doceanic.ShowStart=true"), "x", "y");
        assertEquals(0, run.exitCode, run.toString());
        // Both lines are matched together with the platform line separator, so they must appear
        // next to each other and in this order.
        assertTrue(run.output.contains("sample X Y" + System.lineSeparator() + "a;b;c 10" + System.lineSeparator()), run.toString());
        // The boot log: the start line, the JVM facts and the core's title and version.
        assertTrue(run.output.contains("Starting AAMS Agent"), run.toString());
        // This holds only when the launched JVM reports the same java.version as the JVM running
        // the test.
        assertTrue(run.output.contains("Java: " + System.getProperty("java.version")), run.toString());
        assertTrue(run.output.contains("AAMS Agent 1.0.0"), run.toString());
        // Logged by valvirel.core.Main.startAgent's steps once they ran.
        assertTrue(run.output.contains("AAMS Agent core started in "), run.toString());
        // A zero exit code is not enough: no error line may appear anywhere in the output.
        assertFalse(run.output.contains("AAMS Agent error"), run.toString());
    }

    @Test
    void missingCoreOrTrampolinesJarHalts(@TempDir final Path home) throws Exception
    {
        // Each case pairs the jar to delete with the start of the message expected after "AAMS
        // Agent error: ".
        final String[][] cases = {{"core.jar", "Could not find core.jar in "}, {"core-t.jar", "Failed to load trampolines from "}};
        for (final String[] missing : cases)
        {
            // All three jars are copied again in every round because the previous round deleted
            // one of them; REPLACE_EXISTING lets the copy overwrite the jars left over from that
            // round.
            for (final String jar : new String[] {"oceanic.jar", "core.jar", "core-t.jar"})
                Files.copy(new File(AgentRun.HOME, jar).toPath(), home.resolve(jar), StandardCopyOption.REPLACE_EXISTING);
            Files.delete(home.resolve(missing[0]));
            // The run is given the trimmed home folder instead of AgentRun.HOME, so the deleted
            // jar is really absent.
            final AgentRun run = AgentRun.run(home.toFile(), SampleApp.class, AgentRun.ownClassPath(home.toFile(), SampleApp.class, "-Doceanic.ControllerPresent=false"));
            assertNotEquals(0, run.exitCode, run.toString());
            assertTrue(run.output.contains("AAMS Agent error: " + missing[1]), run.toString());
            // If "sample" is absent, SampleApp's main was never reached.
            assertFalse(run.output.contains("sample"), run.toString());
        }
    }

    @Test
    void attachingToARunningJvmIsRefused(@TempDir final Path dir) throws Exception
    {
        // Java's single-file source launch compiles and runs this file directly. The program
        // prints "up" and then blocks on System.in.read, which keeps the JVM alive for the attach.
        final Path app = Files.writeString(dir.resolve("Wait.java"),
                "class Wait { public static void main(String[] a) throws Exception { System.out.println(\"up\"); System.in.read(); } }");
        final Process process = new ProcessBuilder(AgentRun.JAVA, app.toString())
                .redirectErrorStream(true).start();
        final BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Waiting for "up" makes sure the target JVM is running before the test attaches to it by
        // its pid.
        assertEquals("up", output.readLine());
        final VirtualMachine vm = VirtualMachine.attach(String.valueOf(process.pid()));
        // AgentInitializationException is the attach API's signal that the agent failed to
        // initialize in the target JVM.
        assertThrows(AgentInitializationException.class, () -> vm.loadAgent(new File(AgentRun.HOME, "oceanic.jar").getAbsolutePath()));
        vm.detach();
        // Closing the child's stdin makes System.in.read return, so main ends and the read loop
        // below reaches end of stream.
        process.getOutputStream().close();
        final StringBuilder text = new StringBuilder();
        for (String line; (line = output.readLine()) != null; )
            text.append(line).append('\n');
        // The refusal text comes from the target JVM's own output, because its stderr was merged
        // into stdout.
        assertTrue(text.toString().contains("AAMS Agent must be loaded at JVM startup."), text.toString());
    }
}
