/* Stand-in for log4j 1.2's API under oceanic.log4j: only the members the agent calls. */
package oceanic.log4j;

import java.util.Enumeration;
import java.util.Vector;

import oceanic.log4j.spi.LoggingEvent;

/** A named logger that hands each event to its own appenders. */
public class Logger {

    private final Vector<Appender> appenders = new Vector<Appender>();

    Logger() {
    }

    public void addAppender(Appender appender) {
        if (!appenders.contains(appender))
            appenders.add(appender);
    }

    @SuppressWarnings("rawtypes")
    public Enumeration getAllAppenders() {
        return appenders.elements();
    }

    public void callAppenders(LoggingEvent event) {
        for (Appender appender : appenders.toArray(new Appender[0]))
            appender.doAppend(event);
    }
}
