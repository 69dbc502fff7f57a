/* Stand-in for log4j 1.2's API under oceanic.log4j: only the members the agent calls. */
package oceanic.log4j;

import java.util.HashMap;
import java.util.Map;

/** Hands out one logger per name. */
public class LogManager {

    private static final Map<String, Logger> LOGGERS = new HashMap<String, Logger>();

    private LogManager() {
    }

    public static synchronized Logger getLogger(String name) {
        Logger logger = LOGGERS.get(name);
        if (logger == null) {
            logger = new Logger();
            LOGGERS.put(name, logger);
        }
        return logger;
    }
}
