/* Stand-in for log4j 1.2's API under oceanic.log4j: only the members the agent calls. */
package oceanic.log4j;

import java.io.File;
import java.io.IOException;

import oceanic.log4j.spi.LoggingEvent;

/**
 * A file appender that rolls over once the file reaches the maximum size: file.N-1 becomes file.N
 * (file.N is dropped), ..., the file becomes file.1 and a new file starts. With a backup index of
 * 0 the file is truncated instead.
 */
public class RollingFileAppender extends FileAppender {

    private long maxFileSize = 10 * 1024 * 1024;
    private int maxBackupIndex = 1;

    public RollingFileAppender(Layout layout, String fileName) throws IOException {
        super(layout, fileName);
    }

    public void setMaxBackupIndex(int maxBackupIndex) {
        this.maxBackupIndex = maxBackupIndex;
    }

    /** A size in bytes, or with a KB, MB or GB suffix; a value that does not parse is ignored. */
    public void setMaxFileSize(String value) {
        String s = value.trim().toUpperCase();
        long unit = 1;
        int index;
        if ((index = s.indexOf("KB")) != -1)
            unit = 1024;
        else if ((index = s.indexOf("MB")) != -1)
            unit = 1024 * 1024;
        else if ((index = s.indexOf("GB")) != -1)
            unit = 1024 * 1024 * 1024;
        try {
            maxFileSize = Long.parseLong((index == -1 ? s : s.substring(0, index)).trim()) * unit;
        } catch (NumberFormatException e) {
            errorHandler.error("Not a file size: " + value, e, 0);
        }
    }

    @Override
    protected void append(LoggingEvent event) {
        super.append(event);
        if (new File(fileName).length() >= maxFileSize)
            rollOver();
    }

    private void rollOver() {
        closeFile();
        if (maxBackupIndex > 0) {
            new File(fileName + '.' + maxBackupIndex).delete();
            for (int i = maxBackupIndex - 1; i >= 1; i--) {
                final File backup = new File(fileName + '.' + i);
                if (backup.exists())
                    backup.renameTo(new File(fileName + '.' + (i + 1)));
            }
            new File(fileName).renameTo(new File(fileName + ".1"));
        }
        try {
            openFile(false);
        } catch (IOException e) {
            errorHandler.error("Could not reopen " + fileName, e, 0);
        }
    }
}
