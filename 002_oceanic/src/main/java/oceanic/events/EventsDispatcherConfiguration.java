/*
 * Supplies fixed retry settings of three delivery attempts, five seconds apart; nothing passed in
 * or configured changes them.
 */
package oceanic.events;

/** How deliveries to the controller are retried. */
public class EventsDispatcherConfiguration {

    private static final int DELIVERY_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MILLIS = 5000;

    public int getDeliveryAttempts() {
        return DELIVERY_ATTEMPTS;
    }

    public long getRetryDelayMillis() {
        return RETRY_DELAY_MILLIS;
    }
}
