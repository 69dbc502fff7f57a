/*
 * Runs small applications under the agent and checks the core's start from the outside. Every step
 * named by a done("…" call in AgentInitializationSteps' source must be reported as started, along
 * with the options table. A core.jar holding a malformed class must fail the start only when the
 * environment self-test is enabled. Exception tracing must print throw and catch lines only when
 * it is turned on. Reading the steps from the source keeps the expected list in step with that
 * file without repeating it here.
 */
package valvirel.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The core's start (valvirel.core.Main.startAgent) under the agent, as an application sees it.
 */
class CoreStartIT
{
    /**
     * The single printed line is the proof that main ran.
     */
    public static final class App
    {
        public static void main(final String[] args)
        {
            System.out.println("app ran");
        }
    }

    /**
     * The exception is thrown and caught inside the same method, so a trace of that method should
     * show both a throw line and a catch line.
     */
    public static final class ThrowingApp
    {
        public static void main(final String[] args)
        {
            try
            {
                throw new IllegalStateException("expected");
            }
            catch (IllegalStateException caught)
            {
                System.out.println("app caught " + caught.getMessage());
            }
        }
    }

    /**
     * Looks under the working directory first and then under 001_valvirel, so the file is found
     * whether the tests run from the module or from its parent folder.
     */
    private static String stepsSource() throws Exception
    {
        final String path = "src/main/java/valvirel/core/agent/AgentInitializationSteps.java";
        final File file = new File(path).isFile() ? new File(path) : new File("001_valvirel", path);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void startRunsEveryJoinedPartAndShowsTheOptions(@TempDir final File temp) throws Exception
    {
        final AgentRun run = AgentRun.run(App.class, AgentRun.ownClassPath(temp, App.class, "-Doceanic.ControllerPresent=false",
                "-Doceanic.ShowStart=true", "-Doceanic.log.file.maxsize=5MB"));
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("app ran"), run.toString());
        assertTrue(run.output.contains("AAMS Agent options: UserOptionsAgentConfig"), run.toString());
        // The pattern allows one or more spaces between the option name and "=", so the check does
        // not depend on how wide the table's columns are.
        assertTrue(Pattern.compile("oceanic\\.log\\.file\\.maxsize +\\= 5MB").matcher(run.output).find(), run.toString());
        // Group 1 captures the text between done(" and the next quote. A source line with done("X"
        // therefore requires "Started X" in the output.
        final Matcher parts = Pattern.compile("done\\(\"([^\"]+)\"").matcher(stepsSource());
        int count = 0;
        for (; parts.find(); count++)
            assertTrue(run.output.contains("Started " + parts.group(1)), parts.group(1) + " did not start: " + run);
        // Requiring at least three matches stops the test from passing with zero checks if the
        // pattern stops matching the source.
        assertTrue(count >= 3);
        assertTrue(run.output.contains("AAMS Agent core started"), run.toString());
    }

    /** A core.jar holding a malformed class makes the preloading of the start fail. */
    @Test
    void enabledSelfTestReportsAFailureAndDisabledOnlyLogs(@TempDir final File temp) throws Exception
    {
        final File home = AgentRun.homeWithMalformedCoreClass(temp);
        final File reports = new File(temp, "reports");
        reports.mkdirs();

        // The bist value selects the environment self-test and names a folder for its report file.
        final AgentRun enabled = AgentRun.run(home, App.class, AgentRun.ownClassPath(temp, App.class, "-Doceanic.ControllerPresent=false",
                "-Doceanic.debug.bist=environment,file=" + reports.getAbsolutePath()));
        assertNotEquals(0, enabled.exitCode, enabled.toString());
        assertFalse(enabled.output.contains("app ran"), enabled.toString());
        assertTrue(enabled.output.contains("An invalid condition was detected for BuiltInSelfTest.ENVIRONMENT"), enabled.toString());
        assertTrue(enabled.output.contains("Malformed"), enabled.toString());
        // The report folder starts empty, so exactly one file shows that a single report was
        // written.
        assertEquals(1, reports.list().length, enabled.toString());

        // The same broken home without the self-test option must still start: the failure is only
        // logged, and the application runs and exits with 0.
        final AgentRun disabled = AgentRun.run(home, App.class, AgentRun.ownClassPath(temp, App.class, "-Doceanic.ControllerPresent=false"));
        assertEquals(0, disabled.exitCode, disabled.toString());
        assertTrue(disabled.output.contains("app ran"), disabled.toString());
    }

    @Test
    void exceptionTracingShowsThrowsAndCatchesWhenEnabled(@TempDir final File temp) throws Exception
    {
        final String app = ThrowingApp.class.getName();
        final AgentRun traced = AgentRun.run(ThrowingApp.class, AgentRun.ownClassPath(temp, ThrowingApp.class, "-Doceanic.ControllerPresent=false",
                "-Doceanic.debug.exceptions=true"));
        assertEquals(0, traced.exitCode, traced.toString());
        assertTrue(traced.output.contains("app caught expected"), traced.toString());
        // Both lines name the exception class and the application's binary class name, for example
        // valvirel.it.CoreStartIT$ThrowingApp.
        assertTrue(traced.output.contains("throw java.lang.IllegalStateException in " + app), traced.toString());
        assertTrue(traced.output.contains("catch java.lang.IllegalStateException in " + app), traced.toString());

        final AgentRun untraced = AgentRun.run(ThrowingApp.class, AgentRun.ownClassPath(temp, ThrowingApp.class, "-Doceanic.ControllerPresent=false"));
        // Without the option, only the absence of the "Exception trace" text is checked; the exit
        // code is not.
        assertFalse(untraced.output.contains("Exception trace"), untraced.toString());
    }
}
