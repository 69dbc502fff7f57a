package oceanic.portal.messages;

/** The portal's answer to a JSON v1 events post: how many events it took. */
public class EventsInFormatV1BulkPureJsonResponseMessage {

    private int received;

    public int getReceived() {
        return received;
    }
}
