package valvirel.it;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a class of the test class path as an application in a new JVM under the agent built into
 * the agent home (system property agent.home), and returns what it printed.
 */
public final class AgentRun
{
    public static final File HOME = new File(System.getProperty("agent.home", "target/agent-home"));

    public final int exitCode;
    public final String output;

    private AgentRun(final int exitCode, final String output)
    {
        this.exitCode = exitCode;
        this.output = output;
    }

    /** Options are JVM options (e.g. -Doceanic.X=Y) given before the main class. */
    public static AgentRun run(final Class<?> mainClass, final List<String> options, final String... args) throws Exception
    {
        return run(HOME, mainClass, options, args);
    }

    /** As above, under the agent built into the given home. */
    public static AgentRun run(final File home, final Class<?> mainClass, final List<String> options, final String... args) throws Exception
    {
        final List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-javaagent:" + new File(home, "oceanic.jar").getAbsolutePath());
        // The application's class path is the folder of its class alone: the project's own jars on
        // the test class path would shadow the agent's. A "-cp" among the options replaces it.
        command.add("-cp");
        command.add(new File(mainClass.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        command.addAll(options);
        command.add(mainClass.getName());
        for (final String arg : args)
            command.add(arg);
        final File out = File.createTempFile("agent-run", ".log");
        try
        {
            final Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
            if (!process.waitFor(120, TimeUnit.SECONDS))
            {
                process.destroyForcibly();
                throw new AssertionError("timed out: " + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
            }
            return new AgentRun(process.exitValue(), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        }
        finally
        {
            out.delete();
        }
    }

    @Override
    public String toString()
    {
        return "exit " + exitCode + ":\n" + output;
    }
}
