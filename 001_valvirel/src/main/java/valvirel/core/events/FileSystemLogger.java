package valvirel.core.events;

import valvirel.core.utils.StringUtils;

/**
 * Logs local/remote security events to a file.
 */
public abstract class FileSystemLogger
{
  private static final char CONTROL_REPLACEMENT = '_';
  private static final String NEW_LINE_REPLACEMENT_UNIX = "\\n";
  private static final String NEW_LINE_REPLACEMENT_DOS = "\\r\\n";
  private static final String TAB_REPLACEMENT = "\\t";
  public static final FileSystemLogger NOOP = new FileSystemLogger()
  {
    @Override
    public void log(String header, String message)
    {
      // intended to do nothing
    }
  };

  /**
   * Returns a {@link DefaultFileSystemLogger} instance, or {@link #NOOP} when {@code logConfig} or {@code logger} is {@code null}.
   */
  public static FileSystemLogger create(LogConfig logConfig, Log4J logger)
  {
    // LogConfig.create returns null when no log property is set or the settings fail validation,
    // so in both cases event logging is silently off.
    if (logConfig == null || logger == null) {
      return NOOP;
    }
    return new DefaultFileSystemLogger(logConfig, logger);
  }

  /**
   * Logs {@code message} to one or both of the local log file and the remote system log.
   *
   * @param message message to be logged
   */
  public abstract void log(String header, String message);

  /**
   * Returns a properly formatted message string.
   *
   * @param message
   * @return a message string formatted as follows:
   * <ul>
   * <li>returns empty string when message is null.</li>
   * <li>replaces new line and tab characters by escape sequences.</li>
   * <li>replaces remaining control characters with an underscore.</li>
   * </ul>
   */
  static String sanitize(String message)
  {
    if (message == null) {
      return "";
    }
    // "\r\n" must be escaped before "\n". In the other order a DOS ending would become "\r\\n",
    // and the control pass would then turn it into "_\\n".
    message = message
      .replace("\r\n", NEW_LINE_REPLACEMENT_DOS)
      .replace("\n", NEW_LINE_REPLACEMENT_UNIX)
      .replace("\t", TAB_REPLACEMENT);
    // Escaping runs first, so only the remaining control characters, such as a lone "\r", become
    // '_'.
    if (StringUtils.containsCntrlCharacters(message)) {
      return StringUtils.replaceCntrlCharacters(message, CONTROL_REPLACEMENT);
    }
    return message;
  }

  private static final class DefaultFileSystemLogger extends FileSystemLogger
  {
    private final LogConfig logConfig;
    private final Log4J logger;

    private DefaultFileSystemLogger(LogConfig logConfig, Log4J logger)
    {
      this.logConfig = logConfig;
      this.logger = logger;
    }

    /**
     * Logs {@code message} to one or both of the local log file and the remote system log.
     *
     * @param message message to be logged
     */
    @Override
    public synchronized void log(String header, String message)
    {
      // Messages are sanitized before reaching either destination, so a raw line break never
      // starts a fake extra log entry.
      logger.log(logConfig, header, sanitize(message));
    }
  }

}
