/*
 * Reads the security-logging settings from the agent options and checks them before use.
 * LogConfig.create calls arePropertiesSpecifiedByUser and then validate, and Log4J later reads the
 * getters when it builds appenders. Nullable options stand in for their default when they are
 * null. The validator rejects a null rotate-daily flag or backup index. File names are made
 * absolute against the agent's user directory.
 */
package valvirel.core.events;

import java.io.File;
import java.net.InetSocketAddress;

import valvirel.core.agent.AgentInitializationSteps;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.FixedNullableOptionValue;
import valvirel.core.agent.config.OptionValue;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.utils.StringUtils;

class LogConfigAgentOptionsImpl extends LogConfig
{
  private final AgentOptions options;

  public LogConfigAgentOptionsImpl(AgentOptions agentOptions)
  {
    this.options = agentOptions;
  }

  /**
   * True when either a log file or a remote host is non-blank. Both checks go through the getters,
   * so blank values mean the user asked for no logging.
   */
  boolean arePropertiesSpecifiedByUser()
  {
    return shouldLogLocally() || shouldLogRemotely();
  }

  void validate() throws InvalidLogPropertyException
  {
    Validator.validate(options, this);
  }

  /**
   *
   * @return the value of {@link UserOptionsAgentConfig#LOG_FILE_MAXSIZE_BYTES}.
   */
  @Override
  public String getMaxFileSize()
  {
    // This is the raw size string, such as "10MB". validateMaxFileSize checks it, and it is passed
    // unchanged to the rolling file appender.
    return options.get(UserOptionsAgentConfig.LOG_FILE_MAXSIZE_BYTES).getValue();
  }

  /**
   *
   * @return the value of {@link UserOptionsAgentConfig#NULLABLE_LOG_FILE_MAXINDEX}.
   */
  @Override
  public Integer getNullableMaxBackupIndex()
  {
    return options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_MAXINDEX).getValue();
  }

  /**
   * Returns the value of {@link UserOptionsAgentConfig#NULLABLE_LOG_FILE_MAXINDEX}.
   *
   * @return value of {@link UserOptionsAgentConfig#NULLABLE_LOG_FILE_MAXINDEX}, or its default value when the property is not specified.
   */
  @Override
  public int getMaxBackupIndex()
  {
    FixedNullableOptionValue<Integer> fnov = options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_MAXINDEX);
    // An index that does not parse falls back to the option's default.
    return fnov.getValue() == null ? fnov.getDefaultValue() : fnov.getValue();
  }

  /**
   * Returns the value of {@link UserOptionsAgentConfig#NULLABLE_LOG_FILE_ROTATEDAILY}.
   *
   * @return value of {@link UserOptionsAgentConfig#NULLABLE_LOG_FILE_ROTATEDAILY}, or its default value when the property is not specified.
   */
  @Override
  public boolean getRotateDaily()
  {
    FixedNullableOptionValue<Boolean> fnov = options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_ROTATEDAILY);
    return fnov.getValue() == null ? fnov.getDefaultValue() : fnov.getValue();
  }

  /**
   * Returns the value of {@link UserOptionsAgentConfig#LOG_HOST} property.
   *
   * @return value of {@link UserOptionsAgentConfig#LOG_HOST} property
   */
  @Override
  public String getRemoteHost()
  {
    return options.get(UserOptionsAgentConfig.LOG_HOST).getValue();
  }

  /**
   * Returns local log file name.
   *
   * @return the absolute path of {@link UserOptionsAgentConfig#LOG_FILE} when it is not blank; or empty string otherwise.
   */
  @Override
  public String getFileName()
  {
    String fileName = options.get(UserOptionsAgentConfig.LOG_FILE).getValue();
    if (StringUtils.isBlank(fileName)) {
      return "";
    }
    // A relative name such as "sec.log" becomes the absolute path of USER_DIR/sec.log, while an
    // absolute name is returned unchanged.
    File logFile = new File(fileName);
    if (!logFile.isAbsolute()) {
      return new File(AgentInitializationSteps.USER_DIR, fileName).getAbsolutePath();
    }
    return fileName;
  }

  /**
   * Checks the raw option rather than getFileName, though both give false for the same blank
   * values.
   */
  public boolean isFileNameSpecifiedByUser()
  {
    return !StringUtils.isBlank(options.get(UserOptionsAgentConfig.LOG_FILE).getValue());
  }

  static class Validator
  {
    /**
     * Runs the checks in this order and stops at the first one that throws, so each call reports
     * only one problem. Rotate daily comes first because the size and index checks read
     * getRotateDaily.
     */
    static void validate(AgentOptions options, LogConfigAgentOptionsImpl config) throws InvalidLogPropertyException
    {
      validateRotateDaily(options, config);
      validateMaxFileSize(options, config);
      validateLogMode(options, config);
      validateFileName(options, config);
      validateMaxBackupIndex(options, config);
    }

    private static void validateRotateDaily(AgentOptions options, LogConfigAgentOptionsImpl config) throws InvalidLogPropertyException
    {
      FixedNullableOptionValue<Boolean> rotateDaily = options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_ROTATEDAILY);
      // Throws when the given value does not parse; an unset option holds its default.
      if (rotateDaily.getValue() == null) {
        throwInvalidValue(rotateDaily);
      }
    }

    private static void validateFileName(AgentOptions options, LogConfigAgentOptionsImpl config) throws InvalidLogPropertyException
    {
      // Uses the resolved absolute path, which is the path Log4J opens, so a relative name is
      // checked where the file will be written. A blank name means no local logging and nothing to
      // check.
      String fileName = config.getFileName();
      if (StringUtils.isBlank(fileName)) {
        return;
      }
      File logFile = new File(fileName);
      // A directory is rejected, and an existing file passes only if it is writable.
      if (logFile.isDirectory()) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_FILE));
      }
      if (logFile.exists()) {
        if (logFile.canWrite()) {
          return;
        }
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_FILE));
      }
      {
        // the nearest existing ancestor must be writable so the file can be created
        File parentFolder = logFile.getParentFile();
        // For /a/b/c.log, where /a exists but /a/b does not, the loop stops at /a.
        while (parentFolder != null && !parentFolder.exists()) {
          parentFolder = parentFolder.getParentFile();
        }
        // Reached only when no ancestor exists, in which case the user directory is checked
        // instead.
        if (parentFolder == null) {
          parentFolder = AgentInitializationSteps.USER_DIR;
        }
        if (!parentFolder.canWrite()) {
          throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_FILE));
        }
      }
    }

    static void validateMaxFileSize(AgentOptions options, LogConfigAgentOptionsImpl config) throws InvalidLogPropertyException
    {
      boolean rotateDaily = config.getRotateDaily();
      // Only the exact default string "10MB" counts as not user-set. With daily rotation any other
      // size, such as "20MB", is rejected before it is parsed.
      boolean isMaxFileSizeBytesSpecifiedByUser = !"10MB".equals(options.get(UserOptionsAgentConfig.LOG_FILE_MAXSIZE_BYTES).getValue());

      if (rotateDaily && isMaxFileSizeBytesSpecifiedByUser) {
        throwNotAllowedWhenRotateDaily(options, options.get(UserOptionsAgentConfig.LOG_FILE_MAXSIZE_BYTES));
      }
      String value = config.getMaxFileSize();
      if (value == null) {
        return;
      }
      // Strips the first KB, MB or GB suffix found and parses the rest as a long. For example "
      // 1gb " becomes "1GB" and then "1". A value with no suffix, such as "4096", is parsed whole,
      // while "ten" fails and is reported. A null size is accepted.
      String s = value.trim().toUpperCase();
      int index;
      if ((index = s.indexOf("KB")) != -1) {
        s = s.substring(0, index);
      }
      else if ((index = s.indexOf("MB")) != -1) {
        s = s.substring(0, index);
      }
      else if ((index = s.indexOf("GB")) != -1) {
        s = s.substring(0, index);
      }
      try {
        Long.valueOf(s).longValue();
      }
      catch (NumberFormatException e) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_FILE_MAXSIZE_BYTES));
      }
    }

    static void validateMaxBackupIndex(AgentOptions options, LogConfigAgentOptionsImpl config) throws InvalidLogPropertyException
    {
      boolean rotateDaily = config.getRotateDaily();
      FixedNullableOptionValue<Integer> maxIndex = options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_MAXINDEX);
      // An unset index holds its default, so only another value counts as user-set.
      boolean isMaxIndexSpecifiedByUser = maxIndex.getValue() != null && !maxIndex.getValue().equals(maxIndex.getDefaultValue());

      // With daily rotation a user-set index only logs a severe message and returns, unlike the
      // size check, which throws. In that case the index is not range-checked.
      if (rotateDaily && isMaxIndexSpecifiedByUser) {
        ConsoleLogger.getInstance().severe(notAllowedConfigurationMessage(maxIndex, options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_ROTATEDAILY)));
        return;
      }
      // Otherwise the index must be a number of at least 0; an unset one holds its default.
      if (maxIndex.getValue() == null || maxIndex.getValue().intValue() < 0) {
        throwInvalidValue(maxIndex);
      }
    }

    private static void validateLogMode(AgentOptions options, LogConfigAgentOptionsImpl config) throws InvalidLogPropertyException
    {
      // Only a non-blank host is checked, so an empty host turns off remote logging instead of
      // failing validation.
      if (config.shouldLogRemotely()) {
        validateRemoteHost(options, config);
      }
    }

    /**
     * Validates the remote host in the form {@code [tcp:]host:port}.
     */
    private static void validateRemoteHost(AgentOptions options, LogConfig config) throws InvalidLogPropertyException
    {
      String remoteHost = config.getRemoteHost();
      if (!remoteHost.contains(":")) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST), "hostname and port must be separated by a colon (:)");
      }
      // Splits on every colon: "tcp:h:514" gives the type "tcp", host "h" and port "514", while
      // "h:514" leaves the type null. Case 3 falls through to case 2, so both share the host and
      // port reads. Any other count, such as "h:", which split turns into one part, leaves the
      // port empty and fails the integer check.
      String[] parts = remoteHost.split(":");
      String connectionTypeString = null;
      String hostString = "";
      String portString = "";
      int count = 0;
      switch (parts.length) {
      case 3:
        connectionTypeString = parts[count++];
      case 2:
        hostString = parts[count++];
        portString = parts[count];
      }
      // 1. check port number is valid
      int port = 0;
      try {
        port = Integer.parseInt(portString);
      }
      catch (NumberFormatException nfe) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST), portString + ": port number is not an integer");
      }
      final int PORT_MIN = 1;
      final int PORT_MAX = 65535;
      if (port < PORT_MIN || port > PORT_MAX) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST), "port number must be in the range " + PORT_MIN + "-" + PORT_MAX);
      }

      // 2. check host is valid: resolvable as an ip or hostname
      InetSocketAddress address = null;
      try {
        // Building the address tries to resolve the host. An unresolved host leaves getAddress
        // null, and the exception that follows is caught and reported as an invalid value.
        address = new InetSocketAddress(hostString, port);
        address.getAddress().getHostAddress();
      }
      catch (Exception e) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST));
      }

      // 3. check prefix is valid
      if (connectionTypeString != null && !connectionTypeString.equalsIgnoreCase("tcp")) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST), "prefix must match 'tcp'");
      }
    }

    private static void throwInvalidValue(OptionValue<?> optionValue, String reason) throws InvalidLogPropertyException
    {
      // Messages name the rejected value and the option's full property name, and this variant
      // also appends a reason.
      throwInvalidLogPropertyException(String.format("%s is not a valid value for %s. Reason: %s", optionValue.getValue(), optionValue.getFullPropertyName(), reason));
    }

    private static void throwInvalidValue(OptionValue<?> optionValue) throws InvalidLogPropertyException
    {
      throwInvalidLogPropertyException(String.format("%s is not a valid value for %s", optionValue.getValue(), optionValue.getFullPropertyName()));
    }

    private static void throwNotAllowedWhenRotateDaily(AgentOptions options, OptionValue<?> notAllowedOptionValue) throws InvalidLogPropertyException
    {
      throwNotAllowedConfiguration(notAllowedOptionValue, options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_ROTATEDAILY));
    }

    private static void throwNotAllowedConfiguration(OptionValue<?> notAllowedOptionValue, OptionValue<?> optionValue) throws InvalidLogPropertyException
    {
      throwInvalidLogPropertyException(notAllowedConfigurationMessage(notAllowedOptionValue, optionValue));
    }

    /**
     * The size check throws this message, while the index check only logs it.
     */
    private static String notAllowedConfigurationMessage(OptionValue<?> notAllowedOptionValue, OptionValue<?> optionValue)
    {
      String format = "%s should not be defined when %s is set to %s";
      return String.format(format, notAllowedOptionValue.getFullPropertyName(), optionValue.getFullPropertyName(), optionValue.getValue());
    }

    private static void throwInvalidLogPropertyException(String message) throws InvalidLogPropertyException
    {
      throw new InvalidLogPropertyException(message);
    }

  }

}
