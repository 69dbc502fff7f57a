/*
 * Builds AgentOptions from a plain map of full property names. It checks how values are parsed,
 * defaulted and looked up under more than one prefix, and how LogConfig reacts to them.
 */
package valvirel.core.agent.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oceanic.properties.AgentPropertiesImpl;

import valvirel.core.events.LogConfig;

class AgentOptionsTest {

    /**
     * The first entry of PREFIXES, used to show that a value under that prefix is found and
     * reported with its full name.
     */
    private static final String LEGACY = AgentPropertiesImpl.PREFIXES[0];

    /**
     * Arguments come in key, value pairs; an odd count fails on the missing value.
     */
    private static AgentOptions options(final String... keyValues) {
        final Map<String, String> settings = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            settings.put(keyValues[i], keyValues[i + 1]);
        return new AgentOptions(settings);
    }

    /**
     * A real temporary file path, removed when the JVM exits, so log.file names a writable file.
     */
    private static String logFile() throws Exception {
        final File file = File.createTempFile("events", ".log");
        file.deleteOnExit();
        return file.getAbsolutePath();
    }

    @Test
    void defaultLogConfigurationValidates() throws Exception {
        final LogConfig config = LogConfig.create(options("oceanic.log.file", logFile()));
        assertNotNull(config);
        assertEquals(1, config.getMaxBackupIndex());
        assertEquals(false, config.getRotateDaily());
        assertEquals("10MB", config.getMaxFileSize());
    }

    @Test
    void unparseableNullableValueIsNullAndRejected() throws Exception {
        // "many" is no integer, so the nullable option yields null rather than its default of 1,
        // and LogConfig.create then returns null.
        final AgentOptions options = options("oceanic.log.file", logFile(), "oceanic.log.file.maxindex", "many");
        final FixedNullableOptionValue<Integer> maxIndex = options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_MAXINDEX);
        assertNull(maxIndex.getValue());
        assertEquals(1, maxIndex.getDefaultValue());
        assertNull(LogConfig.create(options));
    }

    @Test
    void nonNullableValueFallsBackToDefaultAndPrefixesAreRead() {
        final AgentOptions options = options("oceanic.telemetry.FlushIntervalSeconds", "soon",
                LEGACY + "telemetry.ExcludedMetrics", " a, ,b ",
                LEGACY + "ControllerPort", "1", "oceanic.ControllerPort", "2");
        // "soon" is not a number, so the non-nullable interval falls back to its default of 60.
        assertEquals(60, options.get(OceanicJarAgentConfig.TELEMETRY_FLUSH_INTERVAL_SECONDS).getValue());
        final FixedOptionValue<String[]> excluded = options.get(OceanicJarAgentConfig.TELEMETRY_EXCLUDED_METRICS);
        // The list is split on commas, entries are trimmed and blank ones dropped.
        assertArrayEquals(new String[] {"a", "b"}, excluded.getValue());
        assertEquals(LEGACY + "telemetry.ExcludedMetrics", excluded.getFullPropertyName());
        // With the port set under both prefixes, the "oceanic." value 2 wins over the first
        // prefix's 1.
        assertEquals(2, options.get(OceanicJarAgentConfig.MC_CONTROLLER_PORT).getValue());
        // An unset option still reports a full name, built with the "oceanic." prefix.
        assertEquals("oceanic.telemetry.Endpoint", options.get(OceanicJarAgentConfig.TELEMETRY_ENDPOINT).getFullPropertyName());
    }
}
