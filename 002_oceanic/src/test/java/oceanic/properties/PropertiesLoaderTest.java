/*
 * Checks PropertiesLoader.load, which reads the file named by oceanic.OceanicProperties and merges
 * it with prefixed system properties. A key set in both takes the file's value, and relative paths
 * become absolute against the file's folder. The legacy prefix is read and exported as it is, and
 * unprefixed keys are dropped. When the file is missing, a message goes to System.err, and system
 * properties still apply against user.dir.
 */
package oceanic.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesLoaderTest {

    private static final String LEGACY = AgentPropertiesImpl.PREFIXES[0];

    @TempDir
    Path dir;

    /**
     * System properties are global to the JVM, so these are cleared after each test.
     */
    @AfterEach
    void clear() {
        for (String key : new String[] {"oceanic.OceanicProperties", "oceanic.log.file", LEGACY + "ShowStart",
                "oceanic.ControllerPresent", "oceanic.telemetry.Endpoint"})
            System.clearProperty(key);
    }

    @Test
    void fileValuesWinOverSystemPropertiesAndPathsBecomeAbsolute() throws Exception {
        final Path file = dir.resolve("agent.properties");
        // The log file value has spaces around it, which the expected path shows are dropped.
        Files.write(file, ("oceanic.log.file = logs/events.log \noceanic.ControllerPresent=false\n"
                + "oceanic.telemetry.Endpoint=http://127.0.0.1:4318\nunprefixed=x\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("oceanic.OceanicProperties", file.toString());
        System.setProperty("oceanic.log.file", "other.log");
        System.setProperty(LEGACY + "ShowStart", "true");

        final AgentPropertiesImpl properties = PropertiesLoader.load();

        // The expected folder is canonical, so the loader yields the path under the canonical
        // folder of the file.
        assertEquals(new File(dir.toFile().getCanonicalFile(), "logs" + File.separator + "events.log").getPath(),
                properties.getValue(AgentProperty.LOG_FILE));
        assertTrue(properties.getBooleanOrFalse(AgentProperty.SHOW_START));
        assertEquals(file.toFile().getCanonicalFile(), properties.propertiesFile().getCanonicalFile());
        final Map<String, String> exported = properties.export();
        assertEquals("false", exported.get("oceanic.ControllerPresent"));
        assertEquals("true", exported.get(LEGACY + "ShowStart"));
        assertEquals("http://127.0.0.1:4318", exported.get("oceanic.telemetry.Endpoint"));
        assertNull(exported.get("unprefixed"));
    }

    @Test
    void missingFileIsReportedAndSystemPropertiesStillApply() {
        System.setProperty("oceanic.OceanicProperties", dir.resolve("missing.properties").toString());
        System.setProperty("oceanic.log.file", "events.log");
        final PrintStream err = System.err;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.err is restored in finally, even if load fails.
        System.setErr(new PrintStream(captured, true));
        final AgentPropertiesImpl properties;
        try {
            properties = PropertiesLoader.load();
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("does not exist or is inaccessible"), captured.toString());
        // Both sides are made absolute, so the check holds whether the loader returns a relative
        // or an absolute path.
        assertEquals(new File(System.getProperty("user.dir"), "events.log").getAbsolutePath(),
                new File(properties.getValue(AgentProperty.LOG_FILE)).getAbsolutePath());
    }
}
