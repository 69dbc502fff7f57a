package oceanic.apip;

import java.util.Timer;
import java.util.TimerTask;

public final class ApipDebugHelpers {

    private ApipDebugHelpers() {
    }

    /** Requests an API discovery once, delaySeconds after this call, from a daemon timer. */
    public static void scheduleApiDiscovery(final SimpleDiscoveryRequestStatus status, final int delaySeconds) {
        new Timer("AAMS Agent API Discovery Request", true).schedule(new TimerTask() {
            @Override
            public void run() {
                status.requestDiscovery();
            }
        }, delaySeconds * 1000L);
    }
}
