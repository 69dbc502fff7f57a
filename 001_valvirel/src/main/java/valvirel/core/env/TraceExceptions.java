/*
 * Keeps the last 1024 exception throws and catches in a ring buffer, each stored as one line with
 * the kind, exception class, caller and thread. showNow prints them oldest first, and a shutdown
 * hook also calls it when the debug option is on. Both paths hold the buffer's lock and set the
 * recording field, so exceptions raised on that thread while formatting or logging are not traced
 * back into the buffer.
 */
package valvirel.core.env;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.ConsoleLogger;

/**
 * Debug tool: records the throws and catches of the classes TraceExceptionsTransformer
 * instruments, keeping the latest ones, and shows them on request and at exit.
 */
public final class TraceExceptions {

    public static final boolean ENABLED = AgentOptions.isEnabled(DebugOptionsAgentConfig.TRACE_EXCEPTIONS);
    public static boolean traceNullNameClasses;
    public static boolean traceThrows = true;
    public static boolean traceCatches = true;

    private static final String[] TRACES = new String[1024];
    private static long count;
    /** The thread recording a trace; its throws and catches while recording are not traced. */
    private static Thread recording;

    static {
        if (ENABLED) Runtime.getRuntime().addShutdownHook(new Thread(TraceExceptions::showNow, "TraceExceptions"));
    }

    private TraceExceptions() {
    }

    public static void traceThrow(final Throwable exception, final String caller) {
        trace("throw ", exception, caller);
    }

    public static void traceCatch(final Throwable exception, final String caller) {
        trace("catch ", exception, caller);
    }

    private static void trace(final String kind, final Throwable exception, final String caller) {
        final Thread thread = Thread.currentThread();
        // Checked before locking so that a nested trace on the recording thread returns at once.
        // The lock is reentrant, so the same check is repeated inside it.
        if (recording == thread) return;
        synchronized (TRACES) {
            if (recording == thread) return;
            recording = thread;
            try {
                // count only rises and the modulo picks the slot: the trace taken at count 1024
                // overwrites slot 0.
                TRACES[(int) (count++ % TRACES.length)] = new StringBuilder(kind)
                        .append(exception == null ? "null" : exception.getClass().getName())
                        .append(" in ").append(caller).append(" [").append(thread.getName()).append(']').toString();
            } finally {
                recording = null;
            }
        }
    }

    /** Prints the recorded traces, oldest first. */
    public static void showNow() {
        synchronized (TRACES) {
            final long last = count;
            // Under the lock, recording can only have been set by this same thread, so a nested
            // call returns instead of printing.
            if (last == 0 || recording != null) return;
            recording = Thread.currentThread();
            try {
                // After 1500 traces, first is 476 and the newest 1024 are printed; after 10
                // traces, all ten are printed starting from 0.
                final long first = Math.max(0, last - TRACES.length);
                ConsoleLogger.getInstance().info("Exception trace (" + (last - first) + " of " + last + "):");
                for (long i = first; i < last; i++)
                    ConsoleLogger.getInstance().info("  " + TRACES[(int) (i % TRACES.length)]);
            } finally {
                recording = null;
            }
        }
    }
}
