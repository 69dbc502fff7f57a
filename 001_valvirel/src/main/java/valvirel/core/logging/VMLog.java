/*
 * Each line is written as time, level, category and message to a stream opened lazily on first
 * use, under the class lock that also guards the static state. The error methods fall back to a
 * console warning whenever no stream is available.
 */
package valvirel.core.logging;

import java.io.FileOutputStream;
import java.io.PrintStream;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;

/**
 * The VM log: lines of the core's parts, by category, appended to the file of the debug.log
 * option. Without that file only errors are shown, as console warnings.
 */
public final class VMLog {

    private static PrintStream out;
    /**
     * Stays false while AgentOptions are not yet current, so opening is retried on later calls;
     * once true, a blank or unopenable file is never retried.
     */
    private static boolean opened;

    private VMLog() {
    }

    public static void debug(final LogCategory category, final String message) {
        write("DEBUG", category, message);
    }

    public static void info(final LogCategory category, final String message) {
        write("INFO", category, message);
    }

    public static void error(final LogCategory category, final String message) {
        // write returns false only without a stream, so only errors reach the console.
        if (!write("ERROR", category, message))
            ConsoleLogger.getInstance().warning(category + ": " + message);
    }

    public static void error(final LogCategory category, final Throwable error) {
        final PrintStream stream = stream();
        if (stream == null) {
            ConsoleLogger.getInstance().warning(category + ": " + error);
            return;
        }
        // Same lock as the static synchronized write, which re-enters it, so other lines cannot
        // interleave with the header and stack trace.
        synchronized (VMLog.class) {
            write("ERROR", category, String.valueOf(error));
            error.printStackTrace(stream);
        }
    }

    private static synchronized boolean write(final String level, final LogCategory category, final String message) {
        final PrintStream stream = stream();
        if (stream == null) return false;
        stream.println(time() + ' ' + level + " [" + category + "] " + message);
        return true;
    }

    /**
     * The time of day (UTC) as HH:mm:ss.SSS, by arithmetic alone: a class loaded here would pass
     * through the recompiler's transformer, which writes here again.
     */
    private static String time() {
        final long ms = System.currentTimeMillis() % 86_400_000L;
        // Example: ms = 3_723_004 gives 1_000_000_000 + 10_000_000 + 200_000 + 3_004 =
        // "1010203004", cut into 01:02:03.004; the leading 1 keeps the zero padding.
        final String t = String.valueOf(1_000_000_000L + ms / 3_600_000 * 10_000_000 + ms / 60_000 % 60 * 100_000 + ms % 60_000);
        return t.substring(1, 3) + ':' + t.substring(3, 5) + ':' + t.substring(5, 7) + '.' + t.substring(7);
    }

    private static synchronized PrintStream stream() {
        if (!opened) {
            final AgentOptions options = AgentOptions.getCurrent();
            if (options == null) return null;
            opened = true;
            final String file = options.get(DebugOptionsAgentConfig.VM_LOG).getValue();
            if (file.trim().length() > 0) {
                try {
                    // Append mode keeps earlier runs' lines; autoflush pushes each println to the
                    // file.
                    out = new PrintStream(new FileOutputStream(file, true), true);
                } catch (Exception failed) {
                    // On failure out stays null, so later errors go to the console.
                    ConsoleLogger.getInstance().warning("Cannot write " + file + ": " + failed.getMessage());
                }
            }
        }
        return out;
    }
}
