/*
 * Sends security events and API discovery messages to the portal through an AwsHttpTransport. Each
 * call resolves its route through the UrlFactory and encodes the body as UTF-8. It then reports
 * the byte count to MetricsReporter and passes the headers, the body and a response parser to the
 * transport. Event posts go gzip-compressed to one events route in either the V1 JSON format or a
 * legacy format, while discovery messages go uncompressed as a JSON array.
 */
package oceanic.connectivity.portal;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oceanic.connectivity.CommonHttpHeaders;
import oceanic.connectivity.ContentEncoder;
import oceanic.connectivity.EventsTransporter;
import oceanic.connectivity.HttpRequestMethod;
import oceanic.connectivity.api.ApiDiscoveryResponseHandler;
import oceanic.connectivity.api.DummyStatusCodeHandler;
import oceanic.connectivity.api.SecurityEventFormats;
import oceanic.connectivity.aws.AwsHttpTransport;
import oceanic.connectivity.http.UrlFactory;
import oceanic.events.SecurityEvent;
import oceanic.logger.Logger;
import oceanic.metrics.MetricsReporter;
import oceanic.portal.ControllerException;
import oceanic.portal.messages.ElasticsearchBulkResponseMessage;
import oceanic.portal.messages.EventsInFormatV1BulkPureJsonResponseMessage;

/**
 * Keeps no mutable state beyond its constructor arguments, so concurrent use depends on the
 * logger, the UrlFactory and the transport.
 */
class PortalEventsTransporter implements EventsTransporter
{
    /**
     * Shared by the connectivity test and both event-posting methods.
     */
    private static final String EVENTS_API_ROUTE = "/events/2";

    private static final String API_DISCOVERY_URL = "/api_discovery/1";

    /**
     * Used for every request body, so the byte counts sent to metrics are UTF-8 lengths measured
     * before gzip compression.
     */
    private static final Charset IO_CHARSET = Charset.forName("UTF-8");

    private final Logger logger;
    private final AwsHttpTransport httpTransport;
    private final UrlFactory urlFactory;

    PortalEventsTransporter(final Logger logger, final UrlFactory urlFactory, final AwsHttpTransport httpTransport) throws ControllerException
    {
        this.logger = logger;
        this.urlFactory = urlFactory;
        this.httpTransport = httpTransport;
    }


    @Override
    public void testConnectivity() throws IOException
    {
        final URL endpointUrl = urlFactory.getUrl(EVENTS_API_ROUTE);
        logger.debug("test events connectivity to portal: " + endpointUrl);

        // Sends a HEAD request with empty headers and a status-only handler, so reachability is
        // checked without sending or parsing a body.
        httpTransport.query(null, HttpRequestMethod.HEAD, endpointUrl, new HashMap<String, String>(), DummyStatusCodeHandler.HTTP_HANDLER);
    }

    @Override
    public EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(final String nodeId, final Iterable<SecurityEvent> events, final int sizeHint) throws IOException
    {
        // sizeHint goes only to the request builder.
        final String request = SecurityEventFormats.makeRequestV1(nodeId, events, sizeHint);

        final URL targetUrl = urlFactory.getUrl(EVENTS_API_ROUTE);
        final byte[] bytes = request.getBytes(IO_CHARSET);
        // Metrics are reported before the send, so bytes are counted even when the send then
        // fails.
        MetricsReporter.INSTANCE.reportPortalBytesSent(bytes.length, MetricsReporter.PortalMessageType.JSON_EVENT);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();

        return httpTransport.send(null, HttpRequestMethod.POST, targetUrl, headers, bytes, ContentEncoder.GZIP, SecurityEventFormats.JSON_V1_RESPONSE_PARSER);
    }

    @Override
    public ElasticsearchBulkResponseMessage postLegacyEvents(final String indexName, final String nodeId, final Iterable<SecurityEvent> events, final int sizeHint, final SecurityEventFormats.EventFormat eventFormat) throws IOException
    {
        // Unlike the V1 path, the legacy builder also returns how many messages it put into the
        // request, which is needed once the response arrives.
        final SecurityEventFormats.LegacyRequest legacyRequest = SecurityEventFormats.createRequest(logger, nodeId, events, eventFormat, indexName);

        final URL targetUrl = urlFactory.getUrl(EVENTS_API_ROUTE);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();

        final byte[] bytes = legacyRequest.request.getBytes(IO_CHARSET);
        MetricsReporter.INSTANCE.reportPortalBytesSent(bytes.length, MetricsReporter.PortalMessageType.LEGACY_EVENT);
        final ElasticsearchBulkResponseMessage response = httpTransport.send(null, HttpRequestMethod.POST, targetUrl, headers, bytes, ContentEncoder.GZIP, SecurityEventFormats.LEGACY_RESPONSE_PARSER);
        // The parser sees only the response, so the requested count is attached here for callers
        // to read alongside it.
        response.setRequestedElementCount(legacyRequest.messageCount);
        return response;
    }

    @Override
    public void sendApiDiscoveryMessage(final Collection<String> messages) throws IOException
    {
        final URL endpointUrl = urlFactory.getUrl(API_DISCOVERY_URL);
        final StringBuilder request = new StringBuilder();
        final Iterator<String> messageIterator = messages.iterator();

        // Joins the already-serialized messages into a JSON array without changing them. For
        // example, {"x":1} and {"y":2} give [{"x":1},{"y":2}], and an empty collection gives [].
        request.append('[');
        if (messageIterator.hasNext())
        {
            request.append(messageIterator.next());
        }
        while (messageIterator.hasNext())
        {
            request.append(',').append(messageIterator.next());

        }
        request.append(']');

        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
        final byte[] bytes = request.toString().getBytes(IO_CHARSET);
        MetricsReporter.INSTANCE.reportPortalBytesSent(bytes.length, MetricsReporter.PortalMessageType.API_DISCOVERY);

        // Sent without gzip, unlike the event posts; the return value is not used, so only the
        // handler's checks affect the caller.
        httpTransport.send(null, HttpRequestMethod.POST, endpointUrl, headers, bytes, ContentEncoder.NO_ENCODING, ApiDiscoveryResponseHandler.HTTP_HANDLER);
    }
}
