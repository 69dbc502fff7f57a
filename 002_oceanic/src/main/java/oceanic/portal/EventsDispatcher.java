/*
 * Moves security events from the shared HostEvents store to the controller through an
 * EventsTransporter, on a loop that runs until the thread is interrupted. run fills a batch of at
 * most 500 events and holds it while the ControllerInitializer has no node id. It then passes the
 * batch and that id to deliver, and clears the batch. deliver picks the JSON post or the
 * Elasticsearch bulk post by PortalMode, and it retries only IOExceptions, with the configured
 * pause between tries.
 */
package oceanic.portal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oceanic.Messages;
import oceanic.connectivity.EventsTransporter;
import oceanic.connectivity.api.SecurityEventFormats;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.events.HostEvents;
import oceanic.events.SecurityEvent;
import oceanic.logger.Logger;
import oceanic.portal.messages.ElasticsearchBulkResponseMessage;

/**
 * Takes the security events the core puts in HostEvents ("events.common") and delivers them in
 * batches once the node has an id: to the Web Portal in the JSON v1 format, in dedicated mode to
 * Elasticsearch's bulk API. A batch is retried as the dispatcher configuration says, then dropped.
 */
final class EventsDispatcher implements Runnable {

    /**
     * Upper bound per batch; with the 256 bytes per event used below as a size hint, a full batch
     * hints 128000 bytes.
     */
    private static final int BATCH_SIZE = 500;

    private final Logger logger;
    private final HostEvents hostEvents;
    private final EventsTransporter transporter;
    private final PortalMode portalMode;
    private final String indexName;
    private final ControllerInitializer node;
    private final EventsDispatcherConfiguration configuration;

    EventsDispatcher(final Logger logger, final HostEvents hostEvents, final EventsTransporter transporter, final PortalMode portalMode,
                     final String indexName, final ControllerInitializer node, final EventsDispatcherConfiguration configuration) {
        this.logger = logger;
        this.hostEvents = hostEvents;
        this.transporter = transporter;
        this.portalMode = portalMode;
        this.indexName = indexName;
        this.node = node;
        this.configuration = configuration;
    }

    @Override
    public void run() {
        try {
            // A failed test is only logged; the loop starts anyway, and the delivery retries deal
            // with an endpoint that cannot be reached.
            transporter.testConnectivity();
        } catch (IOException e) {
            logger.warning(Messages.eventsConnectivityTestFailed(e.getMessage()));
        }
        final List<SecurityEvent> batch = new ArrayList<>();
        try {
            while (true) {
                // Takes only when the batch is empty, so a batch held for a node id does not grow;
                // a one second take that returns nothing just loops again.
                if (batch.isEmpty() && hostEvents.take(batch, BATCH_SIZE, 1, TimeUnit.SECONDS) == 0) {
                    continue;
                }
                final String nodeId = node.getNodeId();
                if (nodeId == null) {
                    // Held until the node is registered.
                    Thread.sleep(1000);
                    continue;
                }
                deliver(nodeId, batch);
                // Cleared whether deliver sent the batch or gave up on it, so a batch that failed
                // every attempt is dropped.
                batch.clear();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the code that owns the thread; the loop ends, and
            // any batch still held is discarded.
            Thread.currentThread().interrupt();
        }
    }

    private void deliver(final String nodeId, final List<SecurityEvent> batch) throws InterruptedException {
        for (int attempt = 1; ; attempt++) {
            try {
                if (portalMode == PortalMode.WEB_PORTAL) {
                    transporter.postJsonEvents(nodeId, batch, batch.size() * 256);
                } else {
                    final ElasticsearchBulkResponseMessage response = transporter.postLegacyEvents(indexName, nodeId, batch,
                            batch.size() * 256, SecurityEventFormats.EventFormat.UNTYPED);
                    if (!response.isSuccessful()) {
                        logger.warning(Messages.eventsDeliveryFailed(response.getRequestedElementCount(), response.getReceivedCount()));
                    }
                }
                return;
            } catch (IOException e) {
                logger.debug("events delivery attempt " + attempt + " failed: " + e);
                // With 3 attempts, tries 1 and 2 sleep and retry, and the third failure gives up;
                // a value of 1 or less gives up on the first failure.
                if (attempt >= configuration.getDeliveryAttempts()) {
                    logger.warning(portalMode == PortalMode.WEB_PORTAL ? Messages.EVENTS_DELIVERY_TO_PORTAL_FAILED
                            : Messages.eventsDeliveryFailed(batch.size(), 0));
                    return;
                }
                Thread.sleep(configuration.getRetryDelayMillis());
            }
        }
    }
}
