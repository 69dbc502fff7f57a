/*
 * A sink for finished log lines, each passed with its level.
 */
package oceanic.logger;

import java.util.logging.Level;

public interface LoggerOutput {

    void println(String line, Level level);
}
