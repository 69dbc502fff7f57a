/*
 * Extends ApiDiscoveryTransport, so one transporter object both posts security event batches and
 * sends API discovery results. Each operation signals a failed exchange with IOException.
 */
package oceanic.connectivity;

import java.io.IOException;
import java.util.Collection;

import oceanic.apip.ApiDiscoveryTransport;
import oceanic.connectivity.api.SecurityEventFormats;
import oceanic.events.SecurityEvent;
import oceanic.portal.messages.ElasticsearchBulkResponseMessage;
import oceanic.portal.messages.EventsInFormatV1BulkPureJsonResponseMessage;

/** Delivers security events and API discovery results. */
public interface EventsTransporter extends ApiDiscoveryTransport {

    void testConnectivity() throws IOException;

    /**
     * Posts a node's events in the JSON format and returns the parsed bulk response.
     */
    EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(String nodeId, Iterable<SecurityEvent> events, int sizeHint)
            throws IOException;

    /**
     * Posts events for a node to the named Elasticsearch index in the given legacy event format
     * and returns the Elasticsearch bulk response.
     */
    ElasticsearchBulkResponseMessage postLegacyEvents(String indexName, String nodeId, Iterable<SecurityEvent> events, int sizeHint,
                                                      SecurityEventFormats.EventFormat eventFormat) throws IOException;

    @Override
    void sendApiDiscoveryMessage(Collection<String> messages) throws IOException;
}
