/* Stand-in for log4j 1.2's API under oceanic.log4j: only the members the agent calls. */
package oceanic.log4j.spi;

import oceanic.log4j.Level;

/** One event: its syslog header (sent only by syslog appenders), its level and its message. */
public class LoggingEvent {

    public final String syslogHeader;
    private final Level level;
    private final Object message;

    public LoggingEvent(String syslogHeader, Level level, Object message) {
        this.syslogHeader = syslogHeader;
        this.level = level;
        this.message = message;
    }

    public Object getMessage() {
        return message;
    }
}
