/*
 * Implements EventsTransporter by sending legacy events directly to Elasticsearch's bulk endpoint
 * and delegating JSON events and API discovery messages to another EventsTransporter, portal. The
 * connectivity test and the bulk post go through httpTransport with null credentials.
 * postLegacyEvents builds the newline-delimited body with SecurityEventFormats.createRequest,
 * posts it, and records on the parsed answer how many events were sent.
 */
package oceanic.connectivity.elasticsearch;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oceanic.connectivity.ContentEncoder;
import oceanic.connectivity.EventsTransporter;
import oceanic.connectivity.HttpRequestMethod;
import oceanic.connectivity.api.DummyStatusCodeHandler;
import oceanic.connectivity.api.SecurityEventFormats;
import oceanic.connectivity.http.HttpTransport;
import oceanic.connectivity.http.UrlFactory;
import oceanic.events.SecurityEvent;
import oceanic.logger.Logger;
import oceanic.portal.messages.ElasticsearchBulkResponseMessage;
import oceanic.portal.messages.EventsInFormatV1BulkPureJsonResponseMessage;

/**
 * Dedicated mode: legacy events go to Elasticsearch's bulk API; JSON events and API discovery
 * results go to the portal.
 */
public class ElasticsearchEventsTransporter implements EventsTransporter {

    /**
     * Appended to the UrlFactory's base through getUrl, like the "/" used by the connectivity
     * test.
     */
    private static final String BULK_ROUTE = "/_bulk";

    private final Logger logger;
    private final UrlFactory urlFactory;
    private final HttpTransport httpTransport;
    /**
     * Receives every call this class does not send to Elasticsearch itself.
     */
    private final EventsTransporter portal;

    public ElasticsearchEventsTransporter(final Logger logger, final UrlFactory urlFactory, final HttpTransport httpTransport,
                                          final EventsTransporter portal) {
        this.logger = logger;
        this.urlFactory = urlFactory;
        this.httpTransport = httpTransport;
        this.portal = portal;
    }

    @Override
    public void testConnectivity() throws IOException {
        logger.debug("test events connectivity to Elasticsearch");
        // HEAD "/" with DummyStatusCodeHandler accepts any status code, so only a failure to
        // connect throws, and the returned code is ignored.
        httpTransport.query(null, HttpRequestMethod.HEAD, urlFactory.getUrl("/"), new HashMap<String, String>(),
                DummyStatusCodeHandler.HTTP_HANDLER);
    }

    @Override
    public EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(final String nodeId, final Iterable<SecurityEvent> events,
                                                                      final int sizeHint) throws IOException {
        // JSON events are not sent to Elasticsearch; they are delegated unchanged to portal,
        // sizeHint included.
        return portal.postJsonEvents(nodeId, events, sizeHint);
    }

    @Override
    public ElasticsearchBulkResponseMessage postLegacyEvents(final String indexName, final String nodeId, final Iterable<SecurityEvent> events,
                                                             final int sizeHint, final SecurityEventFormats.EventFormat eventFormat)
            throws IOException {
        final SecurityEventFormats.LegacyRequest request = SecurityEventFormats.createRequest(logger, nodeId, events, eventFormat, indexName);
        final Map<String, String> headers = new HashMap<>();
        // The bulk body is newline-delimited JSON, hence this content type instead of the default
        // JSON headers used for portal messages.
        headers.put("Content-Type", "application/x-ndjson");
        final ElasticsearchBulkResponseMessage response = httpTransport.send(null, HttpRequestMethod.POST, urlFactory.getUrl(BULK_ROUTE),
                headers, request.request.getBytes(Charset.forName("UTF-8")), ContentEncoder.NO_ENCODING,
                SecurityEventFormats.LEGACY_RESPONSE_PARSER);
        // The count is set after parsing so the answer can be checked against what was sent; with
        // no events the empty body is still posted and the count is 0.
        response.setRequestedElementCount(request.messageCount);
        return response;
    }

    @Override
    public void sendApiDiscoveryMessage(final Collection<String> messages) throws IOException {
        // API discovery messages always go to portal, never to Elasticsearch.
        portal.sendApiDiscoveryMessage(messages);
    }
}
