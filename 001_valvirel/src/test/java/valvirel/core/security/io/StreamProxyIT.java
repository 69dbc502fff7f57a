package valvirel.core.security.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.it.AgentRun;

/** Job 15 under the agent: an application reads through the generated stream proxies. */
class StreamProxyIT {

    public static final class App {
        public static void main(String[] args) throws Exception {
            final SanitizationBackend unchanged = new SanitizationBackend(line -> line);
            final InputStream in = (InputStream) new InputStreamProxy(null,
                    new ByteArrayInputStream(args[0].getBytes(StandardCharsets.UTF_8)), new DeserialBackend(), unchanged).getImpl();
            final Reader reader = (Reader) new ReaderProxy(new StringReader(args[0]), new DeserialBackend(), unchanged).getImpl();
            final char[] chars = new char[64];
            final BufferedReader lines = (BufferedReader) new BufferedReaderProxy(
                    new BufferedReader(new StringReader(args[0])), new DeserialBackend(), unchanged).getImpl();
            System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8) + "|"
                    + new String(chars, 0, reader.read(chars)) + "|" + lines.readLine());
        }
    }

    @Test
    void applicationReadsTheSameDataThroughTheProxies() throws Exception {
        final AgentRun run = AgentRun.run(App.class, Arrays.asList("-Doceanic.ControllerPresent=false"), "<r>data</r>");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("<r>data</r>|<r>data</r>|<r>data</r>" + System.lineSeparator()), run.toString());
    }
}
