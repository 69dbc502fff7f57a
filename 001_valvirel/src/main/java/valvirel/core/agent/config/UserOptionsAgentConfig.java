package valvirel.core.agent.config;

import oceanic.properties.AgentProperty;

/**
 * Options of the security event log.
 */
public final class UserOptionsAgentConfig {

    public static final AgentOption<FixedOptionValue<String>> LOG_FILE =
            AgentOption.string(AgentProperty.LOG_FILE.key(), "", "security event log file");

    public static final AgentOption<FixedOptionValue<String>> LOG_HOST =
            AgentOption.string("log.host", "", "syslog host as [tcp:]host:port");

    public static final AgentOption<FixedOptionValue<String>> LOG_FILE_MAXSIZE_BYTES =
            AgentOption.string("log.file.maxsize", "10MB", "log file size that starts a new file (KB, MB, GB)");

    public static final AgentOption<FixedNullableOptionValue<Integer>> NULLABLE_LOG_FILE_MAXINDEX =
            AgentOption.nullableInteger("log.file.maxindex", 1, "number of rolled log files kept");

    public static final AgentOption<FixedNullableOptionValue<Boolean>> NULLABLE_LOG_FILE_ROTATEDAILY =
            AgentOption.nullableBoolean("log.file.rotatedaily", false, "roll the log file daily instead of by size");

    private UserOptionsAgentConfig() {
    }
}
