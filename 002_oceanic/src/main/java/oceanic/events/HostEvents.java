package oceanic.events;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Published to the core as "events.common": the core adds security events, the container's
 * dispatcher takes them for delivery. Bounded, so events are dropped rather than held without
 * limit when nothing delivers them.
 */
public class HostEvents {

    static final int CAPACITY = 10000;

    private final LinkedBlockingQueue<SecurityEvent> events = new LinkedBlockingQueue<>(CAPACITY);

    /** False when the queue is full and the event was dropped. */
    public boolean add(final SecurityEvent event) {
        return events.offer(event);
    }

    /**
     * Waits up to the timeout for a first event, then moves it and up to maxEvents - 1 more into
     * the target. Returns the number moved.
     */
    public int take(final Collection<SecurityEvent> target, final int maxEvents, final long timeout, final TimeUnit unit)
            throws InterruptedException {
        final SecurityEvent first = events.poll(timeout, unit);
        if (first == null)
            return 0;
        target.add(first);
        return 1 + events.drainTo(target, maxEvents - 1);
    }
}
