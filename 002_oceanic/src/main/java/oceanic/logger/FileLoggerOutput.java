package oceanic.logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import oceanic.Messages;
import oceanic.configuration.Configuration;
import oceanic.properties.PropertyValue;

/**
 * Appends every line, whatever its level, to the file named by debug.transport.file. Each JVM
 * starts its part of the file with a session line naming its PID.
 */
public final class FileLoggerOutput implements LoggerOutput {

    private static final LoggerOutput NONE = new LoggerOutput() {
        @Override
        public void println(final String line, final Level level) {
        }
    };

    private final PrintWriter out;

    private FileLoggerOutput(final PrintWriter out) {
        this.out = out;
    }

    /** A no-op output when the path is not set or the file cannot be opened (then reported). */
    public static LoggerOutput configure(final PropertyValue debugFilePath, final String pid) {
        if (debugFilePath == null)
            return NONE;
        try {
            final FileLoggerOutput output = new FileLoggerOutput(new PrintWriter(
                    new OutputStreamWriter(new FileOutputStream(debugFilePath.value(), true), "UTF-8"), true));
            output.println(Messages.transportDebugSessionStarted(pid), Level.INFO);
            return output;
        } catch (IOException e) {
            Configuration.getSystemErr().println(Messages.ERROR_PREFIX + Messages.fileLoggerOutputMisconfigured(debugFilePath));
            return NONE;
        }
    }

    @Override
    public synchronized void println(final String line, final Level level) {
        out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " " + line);
    }
}
