/* Stand-in for log4j 1.2's API under oceanic.log4j: only the members the agent calls. */
package oceanic.log4j.spi;

/** Receives the errors of an appender's writes, which are never thrown to the logging caller. */
public interface ErrorHandler {

    void error(String message, Exception e, int errorCode);
}
