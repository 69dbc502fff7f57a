package oceanic.configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import oceanic.Messages;
import oceanic.MessagesWhitelabel;
import oceanic.logger.Logger;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;

/** Startup facts about the agent and the JVM it runs in, and the agent's console stream. */
public final class Configuration {

    public static final long AGENT_BOOT_TIME_STAMP = System.currentTimeMillis();

    /** Taken before the application starts, so an application replacing System.err does not matter. */
    private static volatile PrintStream systemErr = System.err;

    private Configuration() {
    }

    /** The jar the class was loaded from. */
    public static File getAgentJarLocation(final Class<?> clazz) {
        try {
            return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** With ConsoleLog set, the agent's console lines go to that file (appended) instead of stderr. */
    public static void init(final Logger logger, final AgentProperties properties, final String pid) {
        final String consoleLog = properties.getValue(AgentProperty.CONSOLE_LOG);
        if (consoleLog == null)
            return;
        try {
            systemErr = new PrintStream(new FileOutputStream(consoleLog, true), true, "UTF-8");
        } catch (IOException e) {
            logger.warning(Messages.warnConsoleLogInitialization(e));
        }
    }

    public static PrintStream getSystemErr() {
        return systemErr;
    }

    /** Logs the JVM, OS and settings the agent starts with; ProbeJavaVM adds the JVM's arguments. */
    public static void logBootInfo(final Logger logger, final AgentProperties properties) {
        logger.config("Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ") in "
                + System.getProperty("java.home"));
        logger.config("JVM: " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
        logger.config("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                + System.getProperty("os.arch"));
        if (properties.propertiesFile() != null)
            logger.config("Properties file: " + properties.propertiesFile());
        if (properties.getBooleanOrFalse(AgentProperty.PROBE_JAVA_VM)) {
            try {
                logger.config("JVM arguments: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
            } catch (Exception e) {
                logger.warning(Messages.failedToGetVMArguments(e));
            }
        }
    }

    /** The main attributes of the jar's manifest; empty (after logging) when it cannot be read. */
    public static Map<String, String> getValvirelJarManifestValues(final File jar, final Logger logger) {
        final Map<String, String> values = new HashMap<>();
        try {
            final JarFile jarFile = new JarFile(jar);
            try {
                if (jarFile.getManifest() != null)
                    for (final Map.Entry<Object, Object> entry : jarFile.getManifest().getMainAttributes().entrySet())
                        values.put(entry.getKey().toString(), (String) entry.getValue());
            } finally {
                jarFile.close();
            }
        } catch (IOException e) {
            logger.severe("Unable to read the manifest of " + jar + ": " + e);
        }
        return values;
    }

    public static void logAgentTitleVersionVendor(final Logger logger, final Map<String, String> manifest) {
        final String title = manifest.get("Implementation-Title");
        final String vendor = manifest.get("Implementation-Vendor");
        logger.info((title != null ? title : MessagesWhitelabel.AGENT_NAME) + " " + manifest.get("Implementation-Version")
                + (vendor != null ? " by " + vendor : ""));
    }
}
