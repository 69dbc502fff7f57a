package valvirel.core.logging;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;

/**
 * The VM log: lines of the core's parts, by category, appended to the file of the debug.log
 * option. Without that file only errors are shown, as console warnings.
 */
public final class VMLog {

    private static PrintStream out;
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
        if (!write("ERROR", category, message))
            ConsoleLogger.getInstance().warning(category + ": " + message);
    }

    public static void error(final LogCategory category, final Throwable error) {
        final PrintStream stream = stream();
        if (stream == null) {
            ConsoleLogger.getInstance().warning(category + ": " + error);
            return;
        }
        synchronized (VMLog.class) {
            write("ERROR", category, String.valueOf(error));
            error.printStackTrace(stream);
        }
    }

    private static synchronized boolean write(final String level, final LogCategory category, final String message) {
        final PrintStream stream = stream();
        if (stream == null) return false;
        stream.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + ' ' + level + " [" + category + "] " + message);
        return true;
    }

    private static synchronized PrintStream stream() {
        if (!opened) {
            final AgentOptions options = AgentOptions.getCurrent();
            if (options == null) return null;
            opened = true;
            final String file = options.get(DebugOptionsAgentConfig.VM_LOG).getValue();
            if (file.trim().length() > 0) {
                try {
                    out = new PrintStream(new FileOutputStream(file, true), true);
                } catch (Exception failed) {
                    ConsoleLogger.getInstance().warning("Cannot write " + file + ": " + failed.getMessage());
                }
            }
        }
        return out;
    }
}
