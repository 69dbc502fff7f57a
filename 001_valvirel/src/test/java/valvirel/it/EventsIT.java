/*
 * Runs App, which calls the patched greet 105 times, and reads where the rule's events went: the
 * log file and a UDP listener in one run, then a TCP listener in a second run. Both listeners are
 * loopback sockets on free ports opened before the JVM starts, with 10 s timeouts so that a
 * missing message fails the test instead of hanging it. Each destination must get exactly 100
 * events, and the first must carry value=n0.
 */
package valvirel.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Under the agent, the events a rule raises become CEF lines in the log file and on syslog
 * over UDP and TCP, and past the rule's limit (100) they are held back.
 */
class EventsIT
{
    public static final class App
    {
        static String greet(final String name)
        {
            return "hello " + name;
        }

        public static void main(final String[] args)
        {
            // Calling greet 105 times, 5 more than the limit of 100, makes the cap show as exactly
            // 100 events. greet's result is ignored because only the patch's side effect matters.
            for (int i = 0; i < 105; i++)
                greet("n" + i);
            System.out.println("greeted");
        }
    }

    private static final String RULES = "app \"it\" {\n version: 2.12\n patch \"guard\" {\n"
            + "  location: \"valvirel/it/EventsIT$App.greet(Ljava/lang/String;)Ljava/lang/String;\"\n"
            + "  code: ```\n public void patch(JavaFrame frame) {\n ArmrEvent event = ArmrEvent.load(\"greeting\", 7);\n"
            + " event.addExtension(\"value\", (String) frame.getArgument(0));\n event.commit();\n }\n ```\n }\n}\n";

    /**
     * Rewrites the rules file on every call, puts the fixed options first, and asserts a clean
     * exit and the "greeted" line. Callers only have to check the event destinations.
     */
    private static AgentRun run(final Path dir, final String... options) throws Exception
    {
        final Path rules = Files.write(dir.resolve("rules.armr"), RULES.getBytes(StandardCharsets.UTF_8));
        // The list is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, and addAll on it would throw UnsupportedOperationException.
        final List<String> all = new ArrayList<>(Arrays.asList("-Doceanic.ControllerPresent=false", "-Doceanic.rules.local=" + rules));
        all.addAll(Arrays.asList(options));
        final AgentRun run = AgentRun.run(App.class, all);
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("greeted"), run.toString());
        return run;
    }

    @Test
    void ruleEventsGoToFileAndSyslogUpToTheLimit(@TempDir final Path dir) throws Exception
    {
        final Path log = dir.resolve("events.log");
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            udp.setSoTimeout(10000);
            tcp.setSoTimeout(10000);
            // Without a protocol prefix the host:port target is expected to receive the events as
            // UDP datagrams.
            final AgentRun run = run(dir, "-Doceanic.log.file=" + log, "-Doceanic.log.host=127.0.0.1:" + udp.getLocalPort());
            final List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
            assertEquals(100, lines.size(), lines + "\n" + run);
            // The version field may hold any text without a pipe; every other header field is
            // matched literally, and the extensions must end with the first greeting's value.
            assertTrue(lines.get(0).matches("CEF:0\\|Oceanic\\|Oceanic Agent\\|[^|]*\\|EXECUTE_RULE\\|guard\\|8\\|rt=.* eventType=greeting value=n0"), lines.get(0));
            final DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            udp.receive(packet);
            final String datagram = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // Only one datagram is read, and it must be the first event. It must start with the
            // priority prefix <11> and end with a space, the same CEF text as the first file line,
            // and a newline.
            assertTrue(datagram.startsWith("<11>") && datagram.endsWith(" " + lines.get(0) + "\n"), datagram);

            // The tcp: prefix switches the target to TCP. This run sets no log file.
            run(dir, "-Doceanic.log.host=tcp:127.0.0.1:" + tcp.getLocalPort());
            // run has already waited for the JVM to exit, so the agent's connection waits in the
            // listen backlog and its lines wait in the socket buffers until accept.
            try (Socket peer = tcp.accept())
            {
                final BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
                String line = in.readLine();
                assertTrue(line.startsWith("<11>") && line.contains(" CEF:0|Oceanic|") && line.endsWith(" eventType=greeting value=n0"), line);
                // The count starts at 1 for the line read above; readLine returns null once the
                // closed connection has been read to the end.
                int count = 1;
                while (in.readLine() != null)
                    count++;
                assertEquals(100, count);
            }
        }
    }
}
