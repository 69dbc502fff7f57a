package valvirel.it;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Runs a class of the test class path as an application in a new JVM under the agent built into
 * the agent home (system property agent.home), and returns what it printed.
 */
public final class AgentRun
{
    public static final File HOME = new File(System.getProperty("agent.home", "target/agent-home"));
    /** The java command of the JVM running the tests. */
    public static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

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
        command.add(JAVA);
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

    /**
     * The options, then a class path holding the application's class file alone (copied under dir),
     * so no agent class on the test class path shadows those of the agent home.
     */
    public static List<String> ownClassPath(final File dir, final Class<?> app, final String... options) throws Exception
    {
        final String path = app.getName().replace('.', '/') + ".class";
        final File file = new File(dir, "app/" + path);
        file.getParentFile().mkdirs();
        try (InputStream in = app.getResourceAsStream("/" + path))
        {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        final List<String> result = new ArrayList<>(Arrays.asList(options));
        result.addAll(Arrays.asList("-cp", new File(dir, "app").getAbsolutePath()));
        return result;
    }

    /**
     * A copy of the agent home under dir whose core.jar also holds a malformed class, so the
     * preloading of the core's classes fails (a self-test failure of ENVIRONMENT).
     */
    public static File homeWithMalformedCoreClass(final File dir) throws Exception
    {
        final File home = new File(dir, "home");
        home.mkdirs();
        for (File file : HOME.listFiles())
            if (file.isFile() && !file.getName().equals("core.jar"))
                Files.copy(file.toPath(), new File(home, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (ZipFile core = new ZipFile(new File(HOME, "core.jar"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(home, "core.jar"))))
        {
            for (Enumeration<? extends ZipEntry> entries = core.entries(); entries.hasMoreElements(); )
            {
                final ZipEntry entry = entries.nextElement();
                out.putNextEntry(new ZipEntry(entry.getName()));
                core.getInputStream(entry).transferTo(out);
            }
            out.putNextEntry(new ZipEntry("valvirel/core/Malformed.class"));
            out.write("not a class".getBytes(StandardCharsets.UTF_8));
        }
        return home;
    }

    @Override
    public String toString()
    {
        return "exit " + exitCode + ":\n" + output;
    }
}
