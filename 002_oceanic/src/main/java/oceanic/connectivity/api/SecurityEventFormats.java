/*
 * Builds the two request bodies used to upload security events and holds the handlers that parse
 * the answers to them. Both builders turn each event into a document through document() and
 * serialize it with JsonMessagesTranslator. The legacy builder also counts the events it writes,
 * so the caller can set that count on the bulk answer.
 */
package oceanic.connectivity.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import oceanic.connectivity.JsonMessagesTranslator;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.events.SecurityEvent;
import oceanic.logger.Logger;
import oceanic.portal.messages.ElasticsearchBulkResponseMessage;
import oceanic.portal.messages.EventsInFormatV1BulkPureJsonResponseMessage;

/**
 * Request bodies for security events: the JSON v1 format (one object holding the node id and the
 * events) and the legacy Elasticsearch bulk format (an action line and a document line per event).
 * Each event document holds "@timestamp", "nodeId" and the event's fields.
 */
public final class SecurityEventFormats {

    /** The bulk action line: with a mapping type (Elasticsearch before 7) or without. */
    public enum EventFormat {
        /**
         * The %s has no quotes around it because createRequest fills it with the index name
         * already converted to JSON, quotes included.
         */
        TYPED("{\"index\":{\"_index\":%s,\"_type\":\"event\"}}"),
        UNTYPED("{\"index\":{\"_index\":%s}}");

        private final String actionLine;

        EventFormat(final String actionLine) {
            this.actionLine = actionLine;
        }
    }

    public static final class LegacyRequest {
        public final String request;
        /**
         * The number of events written, which equals the number of action and document line pairs
         * in request.
         */
        public final int messageCount;

        LegacyRequest(final String request, final int messageCount) {
            this.request = request;
            this.messageCount = messageCount;
        }
    }

    public static final HttpResponseHandler<EventsInFormatV1BulkPureJsonResponseMessage> JSON_V1_RESPONSE_PARSER =
            JsonMessagesTranslator.responseHandler(EventsInFormatV1BulkPureJsonResponseMessage.class);

    public static final HttpResponseHandler<ElasticsearchBulkResponseMessage> LEGACY_RESPONSE_PARSER =
            JsonMessagesTranslator.responseHandler(ElasticsearchBulkResponseMessage.class);

    private SecurityEventFormats() {
    }

    public static String makeRequestV1(final String nodeId, final Iterable<SecurityEvent> events, final int sizeHint) {
        // sizeHint only presizes the builder; a hint of zero or a negative hint still gives a
        // capacity of 64.
        final StringBuilder request = new StringBuilder(Math.max(sizeHint, 64));
        request.append("{\"nodeId\":");
        JsonMessagesTranslator.appendJson(request, nodeId);
        request.append(",\"events\":[");
        // The separator is empty before the first event so no comma leads the list; with no events
        // the result is {"nodeId":...,"events":[]}.
        String separator = "";
        for (final SecurityEvent event : events) {
            JsonMessagesTranslator.appendJson(request.append(separator), document(nodeId, event));
            separator = ",";
        }
        return request.append("]}").toString();
    }

    public static LegacyRequest createRequest(final Logger logger, final String nodeId, final Iterable<SecurityEvent> events,
                                              final EventFormat eventFormat, final String indexName) {
        // Formatted once per request because every event in it goes to the same index.
        final String actionLine = String.format(eventFormat.actionLine, JsonMessagesTranslator.toJson(indexName));
        final StringBuilder request = new StringBuilder();
        int count = 0;
        for (final SecurityEvent event : events) {
            // Every pair ends with a newline, the last one included, as the Elasticsearch bulk API
            // requires a final newline; with no events the body is empty and the count is 0.
            request.append(actionLine).append('\n');
            JsonMessagesTranslator.appendJson(request, document(nodeId, event));
            request.append('\n');
            count++;
        }
        logger.debug(count + " event(s) for index " + indexName);
        return new LegacyRequest(request.toString(), count);
    }

    private static Map<String, Object> document(final String nodeId, final SecurityEvent event) {
        // A new SimpleDateFormat is made on each call because the class is not thread-safe; a
        // timestamp of 0 ms gives "1970-01-01T00:00:00.000Z".
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Map<String, Object> document = new LinkedHashMap<>();
        document.put("@timestamp", format.format(new Date(event.getTimestamp())));
        document.put("nodeId", nodeId);
        // putAll runs last, so an event field named "@timestamp" or "nodeId" overwrites the value
        // set above while keeping that key first in the LinkedHashMap's order.
        document.putAll(event.getFields());
        return document;
    }
}
