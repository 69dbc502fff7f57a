/*
 * Collects formatted option rows under one table name and writes them all at once, as info through
 * logInfo or as config through logConfig. Each row is formatted when it is added, so the output
 * shows the values as they were at that time.
 */
package valvirel.core.config;

import java.util.ArrayList;
import java.util.Formatter;

import valvirel.core.Messages;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.ConsoleLogging;

public class OptionsTableBuffer {

    private static final String OPTION_TABLE_FORMAT_STRING = "  %-41s = %-17s %s %n";

    private final String tableName;
    private final ArrayList<String> lines;

    public OptionsTableBuffer(String tableName) {
        lines = new ArrayList<String>();
        this.tableName = tableName;
    }

    /**
     * Left-aligns the name in 41 columns and the value in 17; longer text is not cut. The %n in
     * the format ends each row with the platform line separator.
     */
    public void addOptionTableInfo(String optionName, String optionValue, String description) {
        Formatter format = new Formatter();
        String line = format.format(OPTION_TABLE_FORMAT_STRING, optionName, optionValue, description).toString();
        lines.add(line);
    }

    public void logInfo() {
        ConsoleLogging logger = ConsoleLogger.getInstance();
        logger.info(Messages.optionsTableFullTitle(tableName));
        for (String line : lines) {
            logger.info(line);
        }
    }

    /**
     * As logInfo, in the boot log.
     */
    public void logConfig() {
        ConsoleLogging logger = ConsoleLogger.getInstance();
        logger.config(Messages.optionsTableFullTitle(tableName));
        // Removes exactly the separator that %n added in addOptionTableInfo, so no row is followed
        // by a blank line; logInfo keeps the separator.
        for (String line : lines) {
            // The logger ends each line itself.
            logger.config(line.substring(0, line.length() - System.lineSeparator().length()));
        }
    }
}
