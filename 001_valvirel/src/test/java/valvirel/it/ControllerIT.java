/*
 * Runs App under the agent, using ControllerStandIn's single port as both the controller and the
 * Elasticsearch endpoint. It then checks what the agent produced: the rules file holds exactly the
 * text given to setRules, an instance properties file carries the node id, and the bodies of the
 * /_bulk requests carry the event that the served rule raises when greet runs.
 */
package valvirel.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.controller.ControllerStandIn;
import stubs.controller.ControllerStandIn.Record;

/**
 * Under the agent, pointed at the stand-in controller and Elasticsearch, the agent registers,
 * downloads the rules into the rules file before the core starts, and the event its rule raises
 * reaches Elasticsearch's bulk API.
 */
class ControllerIT
{
    public static final class App
    {
        static String greet(final String name)
        {
            return "hello " + name;
        }

        public static void main(final String[] args) throws Exception
        {
            System.out.println(greet("ann"));
            // The sleep keeps the JVM alive for 3 s after the patched call.
            Thread.sleep(3000);
        }
    }

    /**
     * The location names greet by its binary class name and JVM descriptor (a String in, a String
     * out). The patch puts argument 0 into the "value" extension, so greet("ann") should yield
     * value "ann".
     */
    private static final String RULES = "app \"it\" {\n version: 2.12\n patch \"guard\" {\n"
            + "  location: \"valvirel/it/ControllerIT$App.greet(Ljava/lang/String;)Ljava/lang/String;\"\n"
            + "  code: ```\n public void patch(JavaFrame frame) {\n ArmrEvent event = ArmrEvent.load(\"greeting\", 7);\n"
            + " event.addExtension(\"value\", (String) frame.getArgument(0));\n event.commit();\n }\n ```\n }\n}\n";

    @Test
    void registersDownloadsRulesAndDeliversTheRuleEvent(@TempDir final Path dir) throws Exception
    {
        // Port 0 lets the server take any free port, and port() reports the one in use.
        try (ControllerStandIn standIn = ControllerStandIn.start(0, null))
        {
            standIn.setRules(RULES);
            final Path rules = dir.resolve("rules.armr");
            final String port = Integer.toString(standIn.port());
            // The controller and Elasticsearch share one port and plain HTTP, so a single record
            // list sees both kinds of request. Files.write returns its path, which hands the agent
            // an empty oceanic.properties file in the temporary folder.
            final AgentRun run = AgentRun.run(App.class, AgentRun.ownClassPath(dir.toFile(), App.class, "-Doceanic.rules.local=" + rules,
                    "-Doceanic.OceanicProperties=" + Files.write(dir.resolve("oceanic.properties"), new byte[0]),
                    "-Doceanic.ControllerHost=127.0.0.1", "-Doceanic.ControllerPort=" + port, "-Doceanic.ControllerSecure=false",
                    "-Doceanic.ElasticsearchHost=127.0.0.1", "-Doceanic.ElasticsearchPort=" + port, "-Doceanic.ElasticsearchSecure=false"));
            assertEquals(0, run.exitCode, run.toString());
            assertTrue(run.output.contains("hello ann"), run.toString());
            // The downloaded rules must match the served text byte for byte when read as UTF-8.
            assertEquals(RULES, new String(Files.readAllBytes(rules), StandardCharsets.UTF_8));
            // The instance file written next to the given properties must record the node id that
            // the registration produced.
            assertTrue(new String(Files.readAllBytes(dir.resolve("instance.oceanic.properties")), StandardCharsets.UTF_8)
                    .contains("oceanic.NodeId=node-1"));
            final StringBuilder bulk = new StringBuilder();
            for (final Record record : standIn.records())
                if (record.path().equals("/_bulk"))
                    bulk.append(record.body());
            // The /_bulk bodies are concatenated, so the node id and the patched argument may
            // arrive in different requests.
            assertTrue(bulk.toString().contains("\"nodeId\":\"node-1\"") && bulk.toString().contains("\"value\":\"ann\""),
                    standIn.records() + "\n" + run);
        }
    }
}
