/*
 * Logs agent messages by writing each line to both a console output and a file output, which are
 * built from agent properties at startup. The severity methods add prefixes, and errors also get a
 * fixed support footer. All writing goes through one synchronized method, so each line reaches
 * both outputs before another caller's line does.
 */
package oceanic.logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;

import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;
import oceanic.properties.PropertyValue;

public class AgentLogger extends Logger
{
    /**
     * Used in place of a null error or null message, so severe always has text to report.
     */
    private static final UnknownError UNKNOWN_ERROR = new UnknownError("Unknown Oceanic Error");

    private final boolean isDebugMc;
    private final boolean showStart;

    private final ConsoleLoggerOutput consoleLoggerOutput;
    private final LoggerOutput fileLoggerOutput;

    public static AgentLogger createDefault(final AgentProperties agentProperties, final String pid)
    {
        // Boolean.parseBoolean returns false for a missing value or anything other than "true"
        // (case-insensitive), so each flag stays off unless set to true.
        return new AgentLogger(Boolean.parseBoolean(agentProperties.getValue(AgentProperty.DEBUG_MC)),
                Boolean.parseBoolean(agentProperties.getValue(AgentProperty.SHOW_START)),
                Boolean.parseBoolean(agentProperties.getValue(AgentProperty.HIDE_START)),
                agentProperties.get(AgentProperty.DEBUG_TRANSPORT_FILE),
                pid);
    }

    private AgentLogger(final boolean isDebugMc, final boolean showStart, final boolean hideStart, final PropertyValue debugFilePathPropertyValue, final String pid)
    {
        this.isDebugMc = isDebugMc;
        this.showStart = showStart;
        this.consoleLoggerOutput = new ConsoleLoggerOutput(isDebugMc, showStart, hideStart);
        this.fileLoggerOutput = FileLoggerOutput.configure(debugFilePathPropertyValue, pid);
    }

    private synchronized void log(final String line, final Level level)
    {
        consoleLoggerOutput.println(line, level);
        fileLoggerOutput.println(line, level);
    }

    @Override
    public void severe(Throwable error)
    {
        if (error == null)
        {
            error = UNKNOWN_ERROR;
        }

        String message = null;
        // Without ShowStart, the loop walks the cause chain and keeps the innermost cause's
        // message. For example, a wrapper with message "A" caused by an error with message "B"
        // logs "B". If that innermost message is null, or ShowStart is on, the full stack trace is
        // logged instead.
        if (!showStart)
        {
            for (Throwable cause = error; cause != null; cause = cause.getCause())
            {
                message = cause.getMessage();
            }
        }

        if (message == null)
        {
            message = stackTrace(error);
        }

        severe(message);
    }

    private static String stackTrace(final Throwable t)
    {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(bout));
        // Decodes with the platform default charset, which is the same encoding the PrintStream
        // used to write.
        return new String(bout.toByteArray());
    }

    @Override
    public void severe(String message)
    {
        if (message == null)
        {
            // A null message goes to the Throwable overload, which returns here with a non-null
            // text from UNKNOWN_ERROR, so the recursion ends after one round.
            severe(UNKNOWN_ERROR);
            return;
        }

        // Each error writes three SEVERE lines: the prefixed message, a fixed count line, and the
        // support footer.
        log("AAMS Agent error: " + message, SEVERE);
        log("1 error", SEVERE);

        final StringBuilder errorMessage = new StringBuilder("Please contact the Vendor Support team for assistance.");
        if (!showStart)
        {
            errorMessage.append(" Enable -Doceanic.ShowStart=true for more details.");
        }
        log(errorMessage.toString(), SEVERE);
    }

    @Override
    public void warning(final String message)
    {
        log("AAMS Agent warning: ".concat(message), WARNING);
    }

    @Override
    public void info(final String message)
    {
        log(message, INFO);
    }

    @Override
    public void config(final String message)
    {
        log(message, CONFIG);
    }

    @Override
    public void debug(final String message)
    {
        log("DEBUG " + message, FINEST);
    }

    @Override
    public void debugStackTrace(final Throwable t)
    {
        log("DEBUG exception: " + t.getMessage() + "\n" + stackTrace(t), FINEST);
    }

    @Override
    public void prompt(final String message)
    {
        // Prompts are logged at SEVERE level but get no prefix or footer.
        log(message, SEVERE);
    }

    @Override
    public boolean isDebugMC()
    {
        return isDebugMc;
    }

}
