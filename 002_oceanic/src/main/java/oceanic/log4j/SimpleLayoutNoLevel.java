package oceanic.log4j;

import oceanic.log4j.spi.LoggingEvent;

/**
 * A simple layout without the level: each event is its message on one line.
 */
public class SimpleLayoutNoLevel extends Layout {

    @Override
    public String format(LoggingEvent event) {
        return event.getMessage() + LINE_SEP;
    }
}
