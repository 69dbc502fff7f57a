/* Stand-in for log4j 1.2's API under oceanic.log4j: only the members the agent calls. */
package oceanic.log4j;

import oceanic.log4j.spi.LoggingEvent;

/** A destination of logging events. */
public interface Appender {

    void setName(String name);

    void doAppend(LoggingEvent event);

    void close();
}
