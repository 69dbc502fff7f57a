package valvirel.core.agent;

import java.util.concurrent.CountDownLatch;

/**
 * Holds class transformations on other threads until the agent's start is done. The starting
 * thread itself always passes, since the start transforms classes itself.
 */
public final class AgentInitialization {

    private static final CountDownLatch STARTED = new CountDownLatch(1);
    private static volatile Thread startingThread;

    private AgentInitialization() {
    }

    static void starting() {
        startingThread = Thread.currentThread();
    }

    static void started() {
        startingThread = null;
        STARTED.countDown();
    }

    public static void waitForAgentStartup() {
        if (STARTED.getCount() == 0 || Thread.currentThread() == startingThread) return;
        boolean interrupted = false;
        while (true) {
            try {
                STARTED.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
