/*
 * Checks which lines reach the console file and the transport debug file under different start
 * options. Each call of console builds fresh properties with ConsoleLog pointing at a new
 * temporary file. It then creates an AgentLogger for process id 42, runs Configuration.init with
 * the same properties, and logs one message per level.
 */
package oceanic.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oceanic.configuration.Configuration;
import oceanic.properties.AgentPropertiesImpl;

class AgentLoggerTest {

    @TempDir
    Path dir;

    /** Logs one line per level with the given settings; returns what reached the console. */
    private List<String> console(final String... settings) throws Exception {
        final Map<String, String> values = new HashMap<>();
        for (int i = 0; i < settings.length; i += 2)
            values.put("oceanic." + settings[i], settings[i + 1]);
        // A new file per call keeps the lines of each call apart, since one test calls console
        // four times.
        final Path console = Files.createTempFile(dir, "console", ".log");
        values.put("oceanic.ConsoleLog", console.toString());
        final AgentPropertiesImpl properties = new AgentPropertiesImpl();
        properties.acceptAgentProperties(values, dir.toFile());
        final AgentLogger logger = AgentLogger.createDefault(properties, "42");
        Configuration.init(logger, properties, "42");
        logger.warning("w");
        logger.info("i");
        logger.config("c");
        logger.debug("d");
        return Files.readAllLines(console, StandardCharsets.UTF_8);
    }

    @Test
    void startOptionsChangeWhatReachesTheConsole() throws Exception {
        // By default only the prefixed warning and info reach the console. HideStart drops info,
        // while ShowStart wins over HideStart and adds config. debug.mc, even given as TRUE, adds
        // lines prefixed DEBUG.
        assertEquals(Arrays.asList("AAMS Agent warning: w", "i"), console());
        assertEquals(Arrays.asList("AAMS Agent warning: w"), console("HideStart", "true"));
        assertEquals(Arrays.asList("AAMS Agent warning: w", "i", "c"), console("ShowStart", "true", "HideStart", "true"));
        assertEquals(Arrays.asList("AAMS Agent warning: w", "i", "DEBUG d"), console("debug.mc", "TRUE"));
    }

    @Test
    void transportFileGetsEveryLineAfterASessionLine() throws Exception {
        // transport.log resolves against home. Even with HideStart, the file gets all four
        // messages after the session line, five lines in all, and the last is at FINEST.
        console("debug.transport.file", "transport.log", "HideStart", "true");
        final List<String> lines = Files.readAllLines(dir.resolve("transport.log"), StandardCharsets.UTF_8);
        assertEquals(5, lines.size(), lines.toString());
        assertTrue(lines.get(0).endsWith("New transport debug session started for PID: 42"), lines.get(0));
        assertTrue(lines.get(4).endsWith("FINEST DEBUG d"), lines.get(4));
    }
}
