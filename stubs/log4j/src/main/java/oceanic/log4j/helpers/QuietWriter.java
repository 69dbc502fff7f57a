/* Stand-in for log4j 1.2's API under oceanic.log4j: only the members the agent calls. */
package oceanic.log4j.helpers;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

import oceanic.log4j.spi.ErrorHandler;

/** A writer whose write errors go to the error handler instead of the caller. */
public class QuietWriter extends FilterWriter {

    private final ErrorHandler errorHandler;

    public QuietWriter(Writer writer, ErrorHandler errorHandler) {
        super(writer);
        this.errorHandler = errorHandler;
    }

    /** Hands the whole string to the wrapped writer in one call. */
    @Override
    public void write(String string) {
        try {
            out.write(string);
        } catch (IOException e) {
            errorHandler.error("Failed to write [" + string + "].", e, 1);
        }
    }

    @Override
    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            errorHandler.error("Failed to flush writer.", e, 2);
        }
    }
}
