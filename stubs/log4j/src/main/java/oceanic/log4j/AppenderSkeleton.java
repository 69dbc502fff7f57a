/* Stand-in for log4j 1.2's API under oceanic.log4j: only the members the agent calls. */
package oceanic.log4j;

import oceanic.log4j.spi.ErrorHandler;
import oceanic.log4j.spi.LoggingEvent;

/** Base of the appenders: a name, a layout, an error handler that reports the first error only. */
public abstract class AppenderSkeleton implements Appender {

    protected String name;
    protected Layout layout;
    protected boolean closed;
    protected ErrorHandler errorHandler = new ErrorHandler() {
        private boolean reported;

        @Override
        public void error(String message, Exception e, int errorCode) {
            if (!reported) {
                reported = true;
                System.err.println("log4j:ERROR " + message + (e == null ? "" : ": " + e));
            }
        }
    };

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public synchronized void doAppend(LoggingEvent event) {
        if (!closed)
            append(event);
    }

    protected abstract void append(LoggingEvent event);
}
