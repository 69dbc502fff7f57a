/*
 * Runs the nested App in a separate JVM under the agent through AgentRun, and checks which
 * endpoints are found from its annotations: one servlet path and two JAX-RS methods. With no
 * controller, discovery goes to a log in a temporary folder. In the second test, a controller
 * server started in the test records every request the agent sends. It is first asked by POST to
 * request discovery, and it serves a config whose poll value must appear in the options the agent
 * prints. App sleeps for the time given as its argument, which sets how long the agent can run.
 */
package valvirel.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.annotation.WebServlet;
import javax.ws.rs.GET;
import javax.ws.rs.POST;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.controller.ControllerStandIn;
import stubs.controller.ControllerStandIn.Record;

/**
 * API discovery into the debug folder and over the controller: on a discovery request the endpoints the
 * application declares reach apip.oceanic.log, or the controller's /api_discovery/1 and the byte
 * count of the next status; the config the controller serves sets the core's options.
 */
class ApiDiscoveryIT
{
    /**
     * The classes are annotated but never served, so discovery has to come from their
     * declarations.
     */
    public static final class App
    {
        @WebServlet(urlPatterns = "/hello")
        public static final class HelloServlet
        {
        }

        @javax.ws.rs.Path("/api/")
        public static final class Items
        {
            @GET
            @javax.ws.rs.Path("items")
            public String list()
            {
                return "";
            }

            @POST
            public void add()
            {
            }
        }

        public static void main(final String[] args) throws Exception
        {
            // The class literals load both classes in the agent's JVM, and the expected endpoints
            // are the ones they declare.
            System.out.println(HelloServlet.class.getSimpleName() + " " + Items.class.getSimpleName());
            // Thread.sleep takes milliseconds: 4000 in the first test and 34000 in the second.
            Thread.sleep(Long.parseLong(args[0]));
        }
    }

    /**
     * The servlet gets method *. Each JAX-RS method joins the class path /api/ to its own path
     * without a trailing slash, so add(), which has no path of its own, becomes POST /api.
     */
    private static final List<String> ENDPOINTS = Arrays.asList("{\"method\":\"*\",\"path\":\"/hello\"}",
            "{\"method\":\"GET\",\"path\":\"/api/items\"}", "{\"method\":\"POST\",\"path\":\"/api\"}");

    @Test
    void debugDiscoveryWritesTheEndpoints(@TempDir final Path dir) throws Exception
    {
        // With no controller, discovery is written as apip.oceanic.log into the given folder.
        final AgentRun run = AgentRun.run(App.class, Arrays.asList("-Doceanic.ControllerPresent=false",
                "-Doceanic.apip.folder=" + dir, "-Doceanic.apip.discovery.delay=1"), "4000");
        assertEquals(0, run.exitCode, run.toString());
        final List<String> log = Files.readAllLines(dir.resolve("apip.oceanic.log"));
        // The first two log lines are skipped, and the rest must equal the endpoints in this
        // order.
        assertEquals(ENDPOINTS, log.subList(2, log.size()), log + "\n" + run);
    }

    @Test
    void requestedDiscoveryReachesTheControllerAndItsConfigTheCore(@TempDir final Path dir) throws Exception
    {
        try (ControllerStandIn standIn = ControllerStandIn.start(0, null))
        {
            final Properties config = new Properties();
            // This value must later appear in the start options that ShowStart prints.
            config.setProperty("oceanic.rules.poll", "7");
            standIn.setConfig(config);
            final String port = Integer.toString(standIn.port());
            // Discovery is requested before the agent starts, so it can be answered from the
            // agent's first contact.
            final HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/_stand-in/discovery").openConnection();
            request.setRequestMethod("POST");
            assertEquals(200, request.getResponseCode());
            // the status after the delivery comes 30 s after the first
            final AgentRun run = AgentRun.run(App.class, Arrays.asList("-Doceanic.ShowStart=true",
                    "-Doceanic.rules.local=" + dir.resolve("rules.armr"), "-Doceanic.OceanicProperties=" + Files.write(dir.resolve("oceanic.properties"), new byte[0]),
                    "-Doceanic.ControllerHost=127.0.0.1", "-Doceanic.ControllerPort=" + port, "-Doceanic.ControllerSecure=false",
                    "-Doceanic.ElasticsearchHost=127.0.0.1", "-Doceanic.ElasticsearchPort=" + port, "-Doceanic.ElasticsearchSecure=false"), "34000");
            // Both the controller and Elasticsearch settings point at the one server, so every
            // request the agent sends is recorded.
            assertEquals(0, run.exitCode, run.toString());
            // The space required after 7 rules out a longer value such as 70.
            assertTrue(Pattern.compile("oceanic\\.rules\\.poll +?= 7 ").matcher(run.output).find(), run.toString());
            String discovery = null;
            String counted = null;
            final Pattern discoveryBytes = Pattern.compile("\"API_DISCOVERY\":(\\d+)");
            // Records are read in arrival order. The discovery body comes from /api_discovery/1,
            // and only status records after it count, the last match winning.
            for (final Record record : standIn.records())
            {
                final Matcher bytes = discoveryBytes.matcher(record.body());
                if (record.path().equals("/api_discovery/1"))
                    discovery = record.body();
                else if (discovery != null && record.path().endsWith("/status") && bytes.find())
                    counted = bytes.group(1);
            }
            assertEquals("[" + String.join(",", ENDPOINTS) + "]", discovery, standIn.records() + "\n" + run);
            // The status must report the UTF-8 byte length of the discovery body, not its length
            // in chars.
            assertEquals(Integer.toString(discovery.getBytes(StandardCharsets.UTF_8).length), counted, standIn.records().toString());
        }
    }
}
