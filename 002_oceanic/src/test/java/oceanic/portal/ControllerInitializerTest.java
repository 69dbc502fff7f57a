/*
 * Runs ControllerInitializer.initializeCommunicationWithController against a loopback server
 * started from ControllerStandIn, which records every request. The tests check what the agent
 * sends and writes in dedicated mode, in web portal mode and over TLS. Each test starts the
 * server, then calls start, which points both the controller and Elasticsearch at it; stop closes
 * the server after each test. Events go in through hostEvents and discovery results through the
 * shared listener, and the matching requests are awaited. MetricsReporter.INSTANCE is global, so
 * byte counters are compared against a value read before sending.
 */
package oceanic.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oceanic.ArmrInfo;
import oceanic.Product;
import oceanic.apip.DiscoveryStatus;
import oceanic.apip.RemoteDiscoveryListener;
import oceanic.apip.SimpleDiscoveryRequestStatus;
import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.configuration.SimpleAgentIdentity;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.events.HostEvents;
import oceanic.events.SecurityEvent;
import oceanic.logger.AgentLogger;
import oceanic.logger.Logger;
import oceanic.metrics.MetricsReporter;
import oceanic.metrics.MetricsReporter.PortalMessageType;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.properties.Algorithm;
import oceanic.properties.Encryption;
import oceanic.startup.StartupSteps;
import stubs.controller.ControllerStandIn;
import stubs.controller.ControllerStandIn.Record;

/** The controller modes against the stand-in controller and Elasticsearch (stubs/controller). */
class ControllerInitializerTest {

    private static final Logger LOGGER = AgentLogger.createDefault(new AgentPropertiesImpl(), "1");

    @TempDir
    Path home;

    /**
     * Must be assigned before start, which reads its port.
     */
    private ControllerStandIn standIn;
    private final HostEvents hostEvents = new HostEvents();
    private final RemoteDiscoveryListener discovery = RemoteDiscoveryListener.newInstance(new EventsDispatcherConfiguration());
    /**
     * Counts the rule change notifications raised through the notifier; the tests expect one after
     * the first rules download.
     */
    private final AtomicInteger rulesChanges = new AtomicInteger();

    @AfterEach
    void stop() {
        standIn.close();
    }

    private void start(final String... settings) throws Exception {
        final Map<String, String> values = new HashMap<>();
        for (final String name : new String[] { "Controller", "Elasticsearch" }) {
            values.put("oceanic." + name + "Host", "127.0.0.1");
            values.put("oceanic." + name + "Port", Integer.toString(standIn.port()));
            values.put("oceanic." + name + "Secure", "false");
        }
        // The test's pairs are put after the defaults and can override them, as the TLS test does
        // with the Secure flags.
        for (int i = 0; i < settings.length; i += 2)
            values.put("oceanic." + settings[i], settings[i + 1]);
        final AgentPropertiesImpl properties = new AgentPropertiesImpl();
        properties.acceptAgentProperties(values, home.toFile());
        final Encryption encryption = Encryption.make(LOGGER, Algorithm.DEFAULT);
        // Applies ControllerSSLCertificateValidation; the last start of the TLS test depends on
        // it.
        StartupSteps.disableSSLValidationIfNeeded(LOGGER, properties);
        final ControllerConfiguration configuration = ControllerConfiguration.createFromProperties(LOGGER, home.toFile(),
                new File(home.toFile(), "oceanic.jar"), properties, encryption);
        final RuleConfigurationChangeNotifier notifier = new RuleConfigurationChangeNotifier();
        notifier.addListener(rulesChanges::incrementAndGet);
        // Returns with the node registered and the rules written, since the dedicated test checks
        // rules.armr and rulesChanges right after start without waiting; later traffic, such as
        // the status PUT, has to be awaited.
        ControllerInitializer.initializeCommunicationWithController(new Product(ArmrInfo.ALL_ARMR_RULE_TYPES),
                ArmrInfo.make(ArmrInfo.ALL_ARMR_RULE_TYPES, null), "1.0", "", hostEvents, new SimpleDiscoveryRequestStatus(), notifier,
                discovery, new SimpleAgentIdentity("test"), new SimplePrivilegedContext(), configuration, LOGGER,
                new EventsDispatcherConfiguration(), encryption, "oceanic.jar", properties);
    }

    private Record awaitRecord(final Predicate<Record> wanted) throws InterruptedException {
        // Each round scans the records in arrival order and returns the first match. The sleep
        // runs in the update part, so the first scan is immediate, and the wait gives up after 100
        // rounds, about 10 seconds.
        for (int i = 0; i < 100; i++, Thread.sleep(100))
            for (final Record record : standIn.records())
                if (wanted.test(record))
                    return record;
        throw new AssertionError("not received; records: " + standIn.records());
    }

    private static SecurityEvent event() {
        // Timestamp 0 is written as 1970-01-01T00:00:00.000Z, and the map entry becomes a
        // top-level field of the document.
        return new SecurityEvent(0, Collections.singletonMap("rule", "sql-injection"));
    }

    @Test
    void dedicatedModeRegistersDownloadsRulesAndSendsEventsAndDiscovery() throws Exception {
        standIn = ControllerStandIn.start(0, null);
        standIn.setRules("app(\"test\"):\n");
        start();

        assertEquals("app(\"test\"):\n", new String(Files.readAllBytes(home.resolve("rules.armr")), StandardCharsets.UTF_8));
        assertEquals(1, rulesChanges.get());
        // The server answers the first registration with node-1, which the agent stores as
        // oceanic.NodeId in the instance file.
        assertTrue(new String(Files.readAllBytes(home.resolve("instance.oceanic.properties")), StandardCharsets.UTF_8)
                .contains("oceanic.NodeId=node-1"));
        awaitRecord(r -> r.method().equals("PUT") && r.path().equals("/api/nodes/node-1/status"));

        hostEvents.add(event());
        final Record bulk = awaitRecord(r -> r.path().equals("/_bulk"));
        assertTrue(bulk.body().startsWith("{\"index\":{\"_index\":\"oceanic\"}}\n{\"@timestamp\":\"1970-01-01T00:00:00.000Z\","
                + "\"nodeId\":\"node-1\",\"rule\":\"sql-injection\"}"), bulk.body());

        final long before = MetricsReporter.INSTANCE.getPortalBytesSent().get(PortalMessageType.API_DISCOVERY.ordinal());
        discovery.discoveryCompleted(Collections.singletonList("{\"path\":\"/orders\"}"));
        final String sent = awaitRecord(r -> r.path().equals("/api_discovery/1")).body();
        // Endpoint strings are embedded as raw JSON, not quoted, so the one string
        // {"path":"/orders"} is sent as [{"path":"/orders"}].
        assertEquals("[{\"path\":\"/orders\"}]", sent);
        for (int i = 0; i < 50 && discovery.getDiscoveryStatus() != DiscoveryStatus.SUCCESS; i++)
            Thread.sleep(100);
        assertEquals(DiscoveryStatus.SUCCESS, discovery.getDiscoveryStatus());
        // The API_DISCOVERY counter grows by the sent body length, 20 characters here.
        assertEquals(before + sent.length(), MetricsReporter.INSTANCE.getPortalBytesSent().get(PortalMessageType.API_DISCOVERY.ordinal()));
    }

    @Test
    void webPortalModeSignsRequestsAndPostsJsonEvents() throws Exception {
        standIn = ControllerStandIn.start(0, null);
        start("OrgId", "org-7", "accessKey", "AKID", "secretKey", "secret", "region", "eu-west-1");

        // Web portal mode fetches rules from the versioned agents route with the org id header and
        // a SigV4 signature whose scope names eu-west-1 and execute-api.
        final Record rules = awaitRecord(r -> r.path().equals("/api/2/agents/file/jvc.rules"));
        assertEquals("org-7", rules.headers().get("X-WTK-OrgId"));
        assertTrue(rules.headers().get("Authorization").startsWith("AWS4-HMAC-SHA256 Credential=AKID/"), rules.headers().toString());
        assertTrue(rules.headers().get("Authorization").contains("/eu-west-1/execute-api/aws4_request"));
        assertEquals(1, rulesChanges.get());

        final long before = MetricsReporter.INSTANCE.getPortalBytesSent().get(PortalMessageType.JSON_EVENT.ordinal());
        hostEvents.add(event());
        final Record events = awaitRecord(r -> r.method().equals("POST") && r.path().equals("/events/2"));
        // The events are gzip-compressed on the wire but recorded decompressed, so the JSON_EVENT
        // counter is expected to grow by the uncompressed length.
        assertEquals("gzip", events.headers().get("Content-Encoding"));
        assertTrue(events.body().startsWith("{\"nodeId\":\"node-1\",\"events\":[{\"@timestamp\""), events.body());
        assertEquals(before + events.body().length(), MetricsReporter.INSTANCE.getPortalBytesSent().get(PortalMessageType.JSON_EVENT.ordinal()));
    }

    @Test
    void tlsTrustsTheCustomTrustStoreOrNothingWhenValidationIsOff() throws Exception {
        final File keyStore = home.resolve("controller.p12").toFile();
        // The JDK's keytool makes a self-signed key pair whose CN and IP SAN are the loopback
        // address, so host name checks pass once the certificate is trusted; keytool must exit
        // with 0.
        final Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "controller",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        standIn = ControllerStandIn.startSecure(0, keyStore, "secret", null);
        // Without a trust store the certificate is not trusted. start returns without an
        // exception, no rules file is written, and the server records no request.
        start("ControllerSecure", "true", "ElasticsearchSecure", "true", "rules.local", "a.armr");
        assertFalse(home.resolve("a.armr").toFile().exists());
        assertTrue(standIn.records().isEmpty());

        // With the key store as trust store, the download works and b.armr is written.
        start("ControllerSecure", "true", "ElasticsearchSecure", "true", "rules.local", "b.armr", "SharedProperties", "true",
                "trustStore", keyStore.getPath(), "trustStorePassword", "secret");
        assertTrue(home.resolve("b.armr").toFile().exists());

        // With validation off, the download works without any trust store.
        start("ControllerSecure", "true", "ElasticsearchSecure", "true", "rules.local", "c.armr", "SharedProperties", "true",
                "ControllerSSLCertificateValidation", "false");
        assertTrue(home.resolve("c.armr").toFile().exists());
    }
}
