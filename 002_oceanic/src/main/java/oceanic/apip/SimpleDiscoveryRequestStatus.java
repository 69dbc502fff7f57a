package oceanic.apip;

/**
 * Published to the core as "apip.discovery.request": set when an API discovery is requested (by
 * the controller or by apip.discovery.delay); the core polls it.
 */
public class SimpleDiscoveryRequestStatus {

    private volatile long requestTimestamp;

    public void requestDiscovery() {
        requestTimestamp = System.currentTimeMillis();
    }

    /** When the last discovery was requested, or 0 when none was. */
    public long getRequestTimestamp() {
        return requestTimestamp;
    }
}
