/*
 * Declares the debugging options as public static AgentOption constants. AgentOptions finds them
 * by reflection to show them in the boot log and reads each one lazily in get.
 */
package valvirel.core.agent.config;

import oceanic.properties.AgentProperty;

/**
 * Debugging options.
 */
public final class DebugOptionsAgentConfig {

    /**
     * A list option, so when it is unset it gives an empty array, which AgentOptions.isEnabled
     * treats as off.
     */
    public static final AgentOption<FixedOptionValue<String[]>> BUILT_IN_SELF_TEST =
            AgentOption.list("debug.bist", "self-tests: show, all, file=<dir>, NAME, -NAME");

    public static final AgentOption<FixedOptionValue<Boolean>> TRACE_EXCEPTIONS =
            AgentOption.bool("debug.exceptions", false, "trace throws and catches of classes loaded later");

    public static final AgentOption<FixedOptionValue<String>> VM_LOG =
            AgentOption.string(AgentProperty.DEBUG_LOG.key(), "", "VM log file (recompiler, ARMR, logging)");

    public static final AgentOption<FixedOptionValue<Boolean>> TAINT_TRACE =
            AgentOption.bool("debug.taint.trace", false, "trace taint changes of strings and builders");

    public static final AgentOption<FixedOptionValue<Boolean>> TAINT_TRACE_COLLECTOR =
            AgentOption.bool("debug.taint.collector", false, "log the taint trace cache and its collector");

    private DebugOptionsAgentConfig() {
    }
}
