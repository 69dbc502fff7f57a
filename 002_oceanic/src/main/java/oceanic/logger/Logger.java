/*
 * Declares the logging operations the container's components call: one method per level, a
 * stack-trace variant, prompt, and the isDebugMC query. Its protected constants map those levels
 * onto java.util.logging levels for implementations.
 */
package oceanic.logger;

import java.util.logging.Level;

/** The container's logger, also published to the core as "console.logging". */
public abstract class Logger {

    protected static final Level SEVERE = Level.SEVERE;
    protected static final Level WARNING = Level.WARNING;
    protected static final Level INFO = Level.INFO;
    protected static final Level CONFIG = Level.CONFIG;
    protected static final Level FINEST = Level.FINEST;

    public abstract void severe(Throwable error);

    public abstract void severe(String message);

    public abstract void warning(String message);

    public abstract void info(String message);

    public abstract void config(String message);

    public abstract void debug(String message);

    public abstract void debugStackTrace(Throwable t);

    public abstract void prompt(String message);

    public abstract boolean isDebugMC();
}
