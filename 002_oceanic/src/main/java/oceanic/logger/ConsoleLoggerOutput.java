package oceanic.logger;

import java.util.logging.Level;

import oceanic.configuration.Configuration;

/**
 * Prints to the agent's error stream (never to the application's standard output). Errors and
 * warnings always show; info unless HideStart (ShowStart wins); the boot log (config) only with
 * ShowStart; debug only with debug.mc.
 */
public class ConsoleLoggerOutput implements LoggerOutput {

    private final boolean debugMc;
    private final boolean showStart;
    private final boolean hideStart;

    public ConsoleLoggerOutput(final boolean debugMc, final boolean showStart, final boolean hideStart) {
        this.debugMc = debugMc;
        this.showStart = showStart;
        this.hideStart = hideStart;
    }

    @Override
    public void println(final String line, final Level level) {
        if (isShown(level))
            Configuration.getSystemErr().println(line);
    }

    boolean isShown(final Level level) {
        if (level.intValue() >= Level.WARNING.intValue())
            return true;
        if (level.intValue() >= Level.INFO.intValue())
            return !hideStart || showStart;
        if (level.intValue() >= Level.CONFIG.intValue())
            return showStart;
        return debugMc;
    }
}
