/* Stand-in for log4j 1.2's API under oceanic.log4j: only the members the agent calls. */
package oceanic.log4j;

import oceanic.log4j.spi.LoggingEvent;

/** Turns an event into the text an appender writes. */
public abstract class Layout {

    public static final String LINE_SEP = System.getProperty("line.separator");

    public abstract String format(LoggingEvent event);
}
