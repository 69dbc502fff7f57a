/*
 * Polls the capability container until the object published under CAPABILITY is a
 * SimplePrivilegedContext. It then adapts that object to PrivilegedContextController and caches
 * the adapter in a static volatile field, so later callers return at once. The adapter only
 * forwards start and end calls to the published context.
 */
package valvirel.otel.impl;

import oceanic.ai.CapabilityContainer;
import oceanic.privileges.SimplePrivilegedContext;
import valvirel.core.privileges.PrivilegedContextController;

/**
 * The container's privileged context (capability "privileges.agentPrivilegedContext"), seen by the
 * telemetry's threads.
 */
final class TelemetryPrivilegedContext {

    static final String CAPABILITY = "privileges.agentPrivilegedContext";

    /**
     * Null until the first successful lookup and never reset afterwards.
     */
    private static volatile PrivilegedContextController controller;

    private TelemetryPrivilegedContext() {
    }

    /** Waits until the container has published its privileged context. */
    static PrivilegedContextController getPrivilegedContextController() throws InterruptedException {
        PrivilegedContextController found = controller;
        while (found == null) {
            final Object published = CapabilityContainer.getCapability(CAPABILITY);
            // Anything published under the name that is not a SimplePrivilegedContext counts as
            // not yet published.
            if (published instanceof SimplePrivilegedContext) {
                final SimplePrivilegedContext context = (SimplePrivilegedContext) published;
                found = controller = new PrivilegedContextController() {
                    @Override
                    public void startPrivilegedContext() {
                        context.startPrivilegedContext();
                    }

                    @Override
                    public void endPrivilegedContext() {
                        context.endPrivilegedContext();
                    }
                };
            } else {
                // Polls every 50 ms with no time limit; an interrupt ends the wait with
                // InterruptedException.
                Thread.sleep(50);
            }
        }
        return found;
    }
}
