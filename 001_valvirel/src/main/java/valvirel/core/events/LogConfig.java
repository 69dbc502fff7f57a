/*
 * Holds the security-logging settings and decides which destinations are active. A non-blank file
 * name turns on local logging, and a non-blank remote host turns on remote logging.
 */
package valvirel.core.events;

import valvirel.core.Messages;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.utils.StringUtils;

/**
 * Validates and returns properties related to security event logging.
 */
public abstract class LogConfig
{
  /**
   * Returns null when neither destination is set, or after printing a warning when validation
   * fails. FileSystemLogger.create turns that null into its no-op logger.
   */
  public static LogConfig create(AgentOptions options)
  {
    LogConfigAgentOptionsImpl logConfigPropsImpl = new LogConfigAgentOptionsImpl(options);
    if (logConfigPropsImpl.arePropertiesSpecifiedByUser()) {
      try {
        logConfigPropsImpl.validate();
        return logConfigPropsImpl;
      }
      catch (InvalidLogPropertyException e) {
        ConsoleLogger.getInstance().warning(Messages.loggingPropertiesAreInvalid(e.getMessage()));
      }
    }
    return null;
  }

  boolean shouldLogRemotely()
  {
    return !StringUtils.isBlank(getRemoteHost());
  }

  boolean shouldLogLocally()
  {
    return !StringUtils.isBlank(getFileName());
  }

  public abstract String getFileName();

  public abstract int getMaxBackupIndex();

  public abstract String getMaxFileSize();

  public abstract Integer getNullableMaxBackupIndex();

  public abstract String getRemoteHost();

  public abstract boolean getRotateDaily();
}
