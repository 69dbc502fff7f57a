/* Stand-in for log4j 1.2's API under oceanic.log4j: only the members the agent calls. */
package oceanic.log4j.net;

import java.io.IOException;

import oceanic.log4j.AppenderSkeleton;
import oceanic.log4j.helpers.QuietWriter;
import oceanic.log4j.helpers.SyslogWriter;
import oceanic.log4j.spi.LoggingEvent;

/** Sends each event's message to the syslog host over UDP; the writer opens on the first event. */
public class SyslogAppender extends AppenderSkeleton {

    private String syslogHost;
    private QuietWriter sqw;

    public void setSyslogHost(String syslogHost) {
        this.syslogHost = syslogHost;
    }

    @Override
    public void append(LoggingEvent event) {
        if (sqw == null)
            sqw = new QuietWriter(new SyslogWriter(syslogHost), errorHandler);
        sqw.write(String.valueOf(event.getMessage()));
    }

    @Override
    public synchronized void close() {
        closed = true;
        try {
            if (sqw != null)
                sqw.close();
        } catch (IOException e) {
            errorHandler.error("Could not close the syslog writer", e, 0);
        }
    }
}
