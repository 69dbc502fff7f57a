/* Stand-in for log4j 1.2's API under oceanic.log4j: only the members the agent calls. */
package oceanic.log4j;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oceanic.log4j.spi.LoggingEvent;

/**
 * A file appender that starts a new file each day: the first event of a new day renames the file
 * to file.yyyy-MM-dd of the day it was written (judged at start by its last change).
 */
public class DailyRollingFileAppender extends FileAppender {

    private final SimpleDateFormat datePattern = new SimpleDateFormat("'.'yyyy-MM-dd");
    private String scheduledFileName;

    public DailyRollingFileAppender(Layout layout, String fileName) throws IOException {
        super(layout, fileName);
        final File file = new File(fileName);
        scheduledFileName = fileName + datePattern.format(new Date(file.exists() && file.length() > 0 ? file.lastModified() : System.currentTimeMillis()));
    }

    @Override
    protected void append(LoggingEvent event) {
        final String today = fileName + datePattern.format(new Date());
        if (!today.equals(scheduledFileName)) {
            closeFile();
            final File target = new File(scheduledFileName);
            target.delete();
            new File(fileName).renameTo(target);
            scheduledFileName = today;
            try {
                openFile(true);
            } catch (IOException e) {
                errorHandler.error("Could not reopen " + fileName, e, 0);
                return;
            }
        }
        super.append(event);
    }
}
