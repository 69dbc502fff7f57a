/*
 * Tests the two API discovery callbacks that StartupSteps.initCapabilities registers. The tests
 * fetch the callback and the discovery request status by name from the static CapabilityContainer.
 * With apip.folder set, the test expects a DebugDiscoveryListener that writes results into that
 * folder and, with a zero delay, requests a new discovery. Without it, the test expects the
 * RemoteDiscoveryListener passed in, which holds results until a transport is set. Each test calls
 * publish first, so it reads the capabilities of its own startup.
 */
package oceanic.apip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oceanic.ArmrInfo;
import oceanic.ai.CapabilityContainer;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.logger.AgentLogger;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.startup.StartupServices;
import oceanic.startup.StartupSteps;

class ApiDiscoveryTest {

    @TempDir
    Path dir;

    private void publish(final String... settings) {
        final Map<String, String> values = new HashMap<>();
        // Settings come in name, value pairs, and each name gets the oceanic. prefix, so
        // publish("apip.discovery.delay", "0") sets oceanic.apip.discovery.delay to 0; an odd
        // count reads past the end of the array.
        for (int i = 0; i < settings.length; i += 2)
            values.put("oceanic." + settings[i], settings[i + 1]);
        final AgentPropertiesImpl properties = new AgentPropertiesImpl();
        properties.acceptAgentProperties(values, dir.toFile());
        final EventsDispatcherConfiguration dispatcher = new EventsDispatcherConfiguration();
        StartupSteps.initCapabilities(new StartupServices(AgentLogger.createDefault(properties, "1"), null, properties, null,
                "1.0.0", new SimpleDiscoveryRequestStatus(), null, null, RemoteDiscoveryListener.newInstance(dispatcher),
                null, null, null, dispatcher, ArmrInfo.make(ArmrInfo.ALL_ARMR_RULE_TYPES, null), null, null, "oceanic.jar"),
                properties);
    }

    @Test
    void debugFolderGetsTheResultsAndTheDelayRequestsADiscovery() throws Exception {
        publish("apip.folder", dir.toString(), "apip.discovery.delay", "0");
        final DebugDiscoveryListener listener = (DebugDiscoveryListener) CapabilityContainer.getCapability("apip.discovery.callback");
        listener.discoveryStarted(1L);
        listener.discoveryCompleted(Arrays.asList("GET /api/users", "POST /api/orders"));
        // The endpoints are expected in order on the third and fourth lines of apip.oceanic.log;
        // the first two lines are not checked.
        final List<String> lines = Files.readAllLines(dir.resolve("apip.oceanic.log"), StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("GET /api/users", "POST /api/orders"), lines.subList(2, 4));
        final SimpleDiscoveryRequestStatus request = (SimpleDiscoveryRequestStatus) CapabilityContainer.getCapability("apip.discovery.request");
        // The request is polled for, up to 100 times 20 ms, because it can be recorded after
        // discoveryCompleted returns; a timestamp of 0 means no request yet.
        for (int i = 0; i < 100 && request.getRequestTimestamp() == 0; i++)
            Thread.sleep(20);
        assertTrue(request.getRequestTimestamp() > 0);
    }

    @Test
    void remoteListenerSendsOnceBothResultsAndTransportArrived() throws Exception {
        publish();
        final RemoteDiscoveryListener listener = (RemoteDiscoveryListener) CapabilityContainer.getCapability("apip.discovery.callback");
        final List<Collection<String>> sent = new ArrayList<>();
        listener.discoveryStarted(5L);
        listener.discoveryCompleted(Arrays.asList("GET /a"));
        // No transport is set yet, so the results are held and delivery stays in progress.
        assertEquals(DiscoveryStatus.DELIVERY_IN_PROGRESS, listener.getDiscoveryStatus());
        listener.setEventTransport(new ApiDiscoveryTransport() {
            @Override
            public void sendApiDiscoveryMessage(final Collection<String> endpoints) {
                sent.add(endpoints);
            }
        });
        for (int i = 0; i < 100 && listener.getDiscoveryStatus() != DiscoveryStatus.SUCCESS; i++)
            Thread.sleep(20);
        assertEquals(DiscoveryStatus.SUCCESS, listener.getDiscoveryStatus());
        // The whole result collection goes out in one send once the transport arrives.
        assertEquals(Arrays.asList(Arrays.asList("GET /a")), sent);
    }
}
