/*
 * Keeps a process-wide running total of bytes sent to the portal, one counter per message type.
 * The counters sit in an atomic array indexed by the enum's ordinal, so concurrent callers can add
 * to them without locks.
 */
package oceanic.metrics;

import java.util.concurrent.atomic.AtomicLongArray;

public class MetricsReporter {

    public static final MetricsReporter INSTANCE = new MetricsReporter();

    public static enum PortalMessageType {
        JSON_EVENT,
        LEGACY_EVENT,
        API_DISCOVERY
    }

    public AtomicLongArray getPortalBytesSent() {
        return portalTotalBytesSent;
    }

    private AtomicLongArray portalTotalBytesSent = new AtomicLongArray(PortalMessageType.values().length);

    public void reportPortalBytesSent(final long bytesSent, PortalMessageType messageType) {
        portalTotalBytesSent.addAndGet(messageType.ordinal(), bytesSent);
    }
}
