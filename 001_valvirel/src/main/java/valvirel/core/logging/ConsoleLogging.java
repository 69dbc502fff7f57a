package valvirel.core.logging;

import valvirel.core.agent.config.AgentOption;

/**
 * The agent's console log, as the core writes to it.
 */
public interface ConsoleLogging {

    void severe(String message);

    void warning(String message);

    void info(String message);

    /** A boot log line. */
    void config(String message);

    /** A debug line, written only while the given debug option is on. */
    void debug(AgentOption<?> debugOption, String message);
}
