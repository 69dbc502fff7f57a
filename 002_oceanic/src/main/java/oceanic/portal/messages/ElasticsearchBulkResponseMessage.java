/*
 * Holds a decoded bulk answer and the count of documents sent, which callers set; isSuccessful
 * needs no reported errors and exactly that many 2xx items.
 */
package oceanic.portal.messages;

import java.util.List;
import java.util.Map;

/** An Elasticsearch bulk answer: "errors" and one item per document, each with its status. */
public class ElasticsearchBulkResponseMessage {

    private boolean errors;
    private List<Object> items;
    private int requestedElementCount;

    public void setRequestedElementCount(final int requestedElementCount) {
        this.requestedElementCount = requestedElementCount;
    }

    public int getRequestedElementCount() {
        return requestedElementCount;
    }

    /** Items whose action answered with a 2xx status. */
    public int getReceivedCount() {
        int received = 0;
        if (items != null) {
            for (final Object item : items) {
                // Each item maps an action name to a map that holds its status.
                for (final Object action : ((Map<?, ?>) item).values()) {
                    final Object status = ((Map<?, ?>) action).get("status");
                    // Integer division keeps the hundreds digit: 201 gives 2 and counts, 409 gives
                    // 4 and does not; a missing or non-numeric status never counts.
                    if (status instanceof Number && ((Number) status).intValue() / 100 == 2) {
                        received++;
                    }
                }
            }
        }
        return received;
    }

    public boolean isSuccessful() {
        return !errors && getReceivedCount() == requestedElementCount;
    }
}
