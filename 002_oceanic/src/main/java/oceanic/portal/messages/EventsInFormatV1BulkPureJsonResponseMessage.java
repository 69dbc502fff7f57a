package oceanic.portal.messages;

/** The portal's answer to a JSON v1 events post; a 2xx status is all that is checked. */
public class EventsInFormatV1BulkPureJsonResponseMessage {
}
