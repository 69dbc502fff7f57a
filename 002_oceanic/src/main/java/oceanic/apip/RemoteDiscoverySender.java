/*
 * run calls the transport up to getDeliveryAttempts times and sleeps getRetryDelayMillis after
 * each failed attempt except the last. It reports to the listener once: success on the first send
 * that returns normally, failure otherwise. For example, with 3 attempts that all throw, there are
 * two sleeps and then setDeliveryFailed. With zero attempts, nothing is sent and failure is
 * reported at once.
 */
package oceanic.apip;

import java.io.IOException;
import java.util.ArrayList;

import oceanic.events.EventsDispatcherConfiguration;

/** Delivers one discovery result, retrying as configured, and reports the outcome to the listener. */
class RemoteDiscoverySender implements Runnable {

    private final ArrayList<String> messages;
    private final RemoteDiscoveryListener listener;
    private final ApiDiscoveryTransport transport;
    private final EventsDispatcherConfiguration configuration;

    RemoteDiscoverySender(final ArrayList<String> messages, final RemoteDiscoveryListener listener,
                          final ApiDiscoveryTransport transport, final EventsDispatcherConfiguration configuration) {
        this.messages = messages;
        this.listener = listener;
        this.transport = transport;
        this.configuration = configuration;
    }

    @Override
    public void run() {
        try {
            for (int attempt = 1; attempt <= configuration.getDeliveryAttempts(); attempt++) {
                try {
                    transport.sendApiDiscoveryMessage(messages);
                    listener.setDeliverySuccessful();
                    return;
                } catch (IOException e) {
                    // No sleep after the last attempt, so failure is reported without an extra
                    // delay.
                    if (attempt < configuration.getDeliveryAttempts())
                        Thread.sleep(configuration.getRetryDelayMillis());
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during the retry sleep ends the retries, restores the interrupt flag
            // and falls through to report failure.
            Thread.currentThread().interrupt();
        }
        listener.setDeliveryFailed();
    }
}
