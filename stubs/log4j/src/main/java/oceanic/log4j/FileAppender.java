/* Stand-in for log4j 1.2's API under oceanic.log4j: only the members the agent calls. */
package oceanic.log4j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import oceanic.log4j.helpers.QuietWriter;
import oceanic.log4j.spi.LoggingEvent;

/** Appends each formatted event to a file, creating its folders when missing. */
public class FileAppender extends AppenderSkeleton {

    protected final String fileName;
    protected QuietWriter qw;

    public FileAppender(Layout layout, String fileName) throws IOException {
        this.layout = layout;
        this.fileName = fileName;
        openFile(true);
    }

    protected void openFile(boolean append) throws IOException {
        final File parent = new File(fileName).getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        qw = new QuietWriter(new OutputStreamWriter(new FileOutputStream(fileName, append)), errorHandler);
    }

    protected void closeFile() {
        try {
            qw.close();
        } catch (IOException e) {
            errorHandler.error("Could not close " + fileName, e, 0);
        }
    }

    @Override
    protected void append(LoggingEvent event) {
        // This stub writes only the layout's text; log4j's FileAppender also writes the event's
        // throwable lines when the layout ignores throwables, and writes layout headers and
        // footers.
        qw.write(layout.format(event));
        qw.flush();
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            closeFile();
        }
    }
}
