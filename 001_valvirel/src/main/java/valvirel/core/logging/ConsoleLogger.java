/*
 * Every call looks up the "console.logging" capability anew, so a logger the container publishes
 * later is used from then on without any setup order. If the lookup yields no Logger, severe,
 * warning, info and debug fall back to System.err with a level prefix, and config lines are
 * dropped.
 */
package valvirel.core.logging;

import oceanic.ai.CapabilityContainer;
import oceanic.logger.Logger;
import valvirel.core.agent.config.AgentOption;
import valvirel.core.agent.config.AgentOptions;

/**
 * Writes the core's console lines through the container's logger, published as capability
 * "console.logging". Before the container publishes it (or without a container) lines go to
 * System.err.
 */
public final class ConsoleLogger implements ConsoleLogging {

    private static final ConsoleLogger INSTANCE = new ConsoleLogger();

    private ConsoleLogger() {
    }

    public static ConsoleLogging getInstance() {
        return INSTANCE;
    }

    /**
     * Null either when nothing is published or when the published object is not a Logger; callers
     * treat both the same way.
     */
    private static Logger logger() {
        final Object capability = CapabilityContainer.getCapability("console.logging");
        return capability instanceof Logger ? (Logger) capability : null;
    }

    @Override
    public void severe(final String message) {
        final Logger logger = logger();
        if (logger != null) logger.severe(message);
        else System.err.println("Agent error: " + message);
    }

    @Override
    public void warning(final String message) {
        final Logger logger = logger();
        if (logger != null) logger.warning(message);
        else System.err.println("Agent warning: " + message);
    }

    @Override
    public void info(final String message) {
        final Logger logger = logger();
        if (logger != null) logger.info(message);
        else System.err.println(message);
    }

    @Override
    public void config(final String message) {
        // Unlike the other levels, config has no System.err fallback, so boot lines before the
        // logger exists are lost.
        final Logger logger = logger();
        if (logger != null) logger.config(message);
    }

    @Override
    public void debug(final AgentOption<?> debugOption, final String message) {
        // The option is checked before the lookup, so a disabled debug line is dropped even when a
        // logger is present.
        if (!AgentOptions.isEnabled(debugOption)) return;
        final Logger logger = logger();
        if (logger != null) logger.debug(message);
        else System.err.println("DEBUG " + message);
    }
}
