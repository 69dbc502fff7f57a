/*
 * Writes sanitized security messages to a remote syslog logger, a local rolling file logger, or
 * both, as LogConfig decides on each call. Each destination's appender is built lazily on the
 * first message that needs it. A static flag records that the set-up worked, so later calls skip
 * it. Any exception from set-up or writing goes to the built-in self-test instead of reaching the
 * caller.
 */
package valvirel.core.events;

import java.io.IOException;
import java.util.Enumeration;

import oceanic.log4j.Appender;
import oceanic.log4j.DailyRollingFileAppender;
import oceanic.log4j.FileAppender;
import oceanic.log4j.Level;
import oceanic.log4j.LogManager;
import oceanic.log4j.Logger;
import oceanic.log4j.RollingFileAppender;
import oceanic.log4j.SimpleLayoutNoLevel;
import oceanic.log4j.net.SyslogAppender;
import oceanic.log4j.spi.LoggingEvent;

import valvirel.core.logging.BuiltInSelfTest;

public class Log4J
{
  static final SplitHeaderMessageLogger LOCAL_LOGGER = new SplitHeaderMessageLogger(LogManager.getLogger("Local_" + Log4J.class));
  static final SplitHeaderMessageLogger REMOTE_LOGGER = new SplitHeaderMessageLogger(LogManager.getLogger("Remote_" + Log4J.class));

  /**
   * These flags are static, so set-up happens once per class loading and not once per Log4J
   * instance. A flag stays false when its set-up throws, so the next call tries the set-up again.
   */
  private static boolean remoteLoggerConfigured;
  private static boolean localLoggerConfigured;

  synchronized void log(LogConfig logConfig, String header, String message)
  {
    try {
      if (logConfig.shouldLogRemotely()) {
        if (!remoteLoggerConfigured) {
          // Set-up runs before the first write. If it throws, the catch below reports the failure
          // and the local branch is skipped for this call.
          remoteLoggerConfigured = AppenderFactory.setUpRemoteLogger(REMOTE_LOGGER, logConfig);
        }
        REMOTE_LOGGER.log(header, message);
      }
      if (logConfig.shouldLogLocally()) {
        if (!localLoggerConfigured) {
          localLoggerConfigured = AppenderFactory.setUpLocalLogger(LOCAL_LOGGER, logConfig);
        }
        LOCAL_LOGGER.log(header, message);
      }
    }
    catch (Exception exception) {
      BuiltInSelfTest.LOGGING.failIfEnabled(exception, "Failed to log security message.");
    }
  }

  abstract static class AppenderFactory
  {
    static final String FILE_APPENDER_NAME = "fileAppender";
    static final String SYSLOG_APPENDER_NAME = "syslogAppender";

    static boolean setUpRemoteLogger(SplitHeaderMessageLogger logger, LogConfig logConfig)
    {
      Appender syslogAppender = setUpSyslogAppender(logConfig);
      syslogAppender.setName(SYSLOG_APPENDER_NAME);
      // This runs only while the matching configured flag is false, so after one successful set-up
      // no second appender is added.
      logger.addAppender(syslogAppender);
      return true;
    }

    static boolean setUpLocalLogger(SplitHeaderMessageLogger logger, LogConfig logConfig) throws IOException
    {
      Appender fileAppender = setUpFileAppender(logConfig);
      fileAppender.setName(FILE_APPENDER_NAME);
      logger.addAppender(fileAppender);
      return true;
    }

    private static FileAppender setUpFileAppender(LogConfig logConfig) throws IOException
    {
      String fileName = logConfig.getFileName();
      // Daily rotation ignores the backup index and the size. Otherwise a negative backup index is
      // clamped to 0, so -3 becomes 0.
      if (logConfig.getRotateDaily()) {
        return new DailyRollingFileAppender(new SimpleLayoutNoLevel(), fileName);
      }
      RollingFileAppender fileAppender = new RollingFileAppender(new SimpleLayoutNoLevel(), fileName);
      fileAppender.setMaxBackupIndex(Math.max(0, logConfig.getMaxBackupIndex()));
      fileAppender.setMaxFileSize(logConfig.getMaxFileSize());
      return fileAppender;
    }

    private static SyslogAppender setUpSyslogAppender(LogConfig logConfig)
    {
      // The host string keeps any "tcp:" prefix, and NoHeadersSyslogAppender uses that prefix to
      // choose between TCP and UDP writing.
      return new NoHeadersSyslogAppender(logConfig.getRemoteHost());
    }
  }

  /**
   * Passes header and message to the appenders as separate parts of the logging event.
   */
  static class SplitHeaderMessageLogger
  {
    private final Logger realLogger;

    SplitHeaderMessageLogger(Logger realLogger)
    {
      this.realLogger = realLogger;
    }

    void addAppender(Appender newAppender)
    {
      realLogger.addAppender(newAppender);
    }

    Enumeration<Appender> getAllAppenders()
    {
      return realLogger.getAllAppenders();
    }

    void log(String header, String message)
    {
      LoggingEvent event = new LoggingEvent(header, Level.ALL, message);
      realLogger.callAppenders(event);
    }
  }
}
