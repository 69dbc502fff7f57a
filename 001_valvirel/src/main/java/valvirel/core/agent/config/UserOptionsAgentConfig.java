/*
 * Declares the options of the security event log and of the ARMR rule files as static constants.
 * Four keys (the log file, the local rules file, the rules folder and the system compiler switch)
 * come from AgentProperty; the other keys are written here as literals.
 */
package valvirel.core.agent.config;

import oceanic.properties.AgentProperty;

/**
 * Options of the security event log and of the ARMR rules.
 */
public final class UserOptionsAgentConfig {

    public static final AgentOption<FixedOptionValue<String>> LOG_FILE =
            AgentOption.string(AgentProperty.LOG_FILE.key(), "", "security event log file");

    public static final AgentOption<FixedOptionValue<String>> LOG_HOST =
            AgentOption.string("log.host", "", "syslog host as [tcp:]host:port");

    /**
     * The size stays a string, such as the default 10MB, with a KB, MB or GB suffix as the help
     * text describes; nothing here turns it into a number.
     */
    public static final AgentOption<FixedOptionValue<String>> LOG_FILE_MAXSIZE_BYTES =
            AgentOption.string("log.file.maxsize", "10MB", "log file size that starts a new file (KB, MB, GB)");

    /**
     * This option and the one below use the nullable factories, so their value type is
     * FixedNullableOptionValue rather than FixedOptionValue; the default given here is 1.
     */
    public static final AgentOption<FixedNullableOptionValue<Integer>> NULLABLE_LOG_FILE_MAXINDEX =
            AgentOption.nullableInteger("log.file.maxindex", 1, "number of rolled log files kept");

    public static final AgentOption<FixedNullableOptionValue<Boolean>> NULLABLE_LOG_FILE_ROTATEDAILY =
            AgentOption.nullableBoolean("log.file.rotatedaily", false, "roll the log file daily instead of by size");

    public static final AgentOption<FixedOptionValue<Boolean>> LOG_REDACT_PERSONAL_INFO =
            AgentOption.bool("log.redactPersonalInfo", false, "hide event values that can hold personal information");

    /**
     * The help text names <home>/rules.armr as the file read by default.
     */
    public static final AgentOption<FixedOptionValue<String>> RULES_LOCAL =
            AgentOption.string(AgentProperty.RULES_LOCAL.key(), "", "ARMR rules file (default <home>/rules.armr)");

    public static final AgentOption<FixedOptionValue<String>> RULES_DIR =
            AgentOption.string(AgentProperty.RULES_DIR.key(), "", "folder of ARMR rule files (.armr, .zip)");

    public static final AgentOption<FixedOptionValue<Integer>> RULES_POLL_SECONDS =
            AgentOption.integer("rules.poll", 5, "seconds between checks of the rule files for changes");

    public static final AgentOption<FixedOptionValue<Boolean>> USE_SYSTEM_COMPILER =
            AgentOption.bool(AgentProperty.USE_SYSTEM_COMPILER.key(), false, "compile ARMR patches with the system compiler options");

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private UserOptionsAgentConfig() {
    }
}
