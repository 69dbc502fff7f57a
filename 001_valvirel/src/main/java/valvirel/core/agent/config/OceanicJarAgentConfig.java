/*
 * Declares the telemetry and controller options as public static AgentOption constants. Several
 * take their key from AgentProperty rather than from a literal, and AgentOptions lists all of them
 * in the boot log.
 */
package valvirel.core.agent.config;

import oceanic.properties.AgentProperty;

/**
 * Options of the agent's telemetry and of its controller connection.
 */
public final class OceanicJarAgentConfig {

    /**
     * On by default, unlike tracing below, so telemetry is sent unless it is turned off.
     */
    public static final AgentOption<FixedOptionValue<Boolean>> TELEMETRY_ENABLED =
            AgentOption.bool(AgentProperty.TELEMETRY_ENABLED.key(), true, "send telemetry to the endpoint");

    public static final AgentOption<FixedOptionValue<String>> TELEMETRY_ENDPOINT =
            AgentOption.string(AgentProperty.TELEMETRY_ENDPOINT.key(), "", "telemetry base URL, or a path on the controller");

    public static final AgentOption<FixedOptionValue<Boolean>> TELEMETRY_TRACING_ENABLED =
            AgentOption.bool(AgentProperty.TELEMETRY_TRACING_ENABLED.key(), false, "send traces too");

    public static final AgentOption<FixedOptionValue<String[]>> TELEMETRY_RESOURCE_ATTRIBUTES =
            AgentOption.list("telemetry.ResourceAttributes", "extra resource attributes as key=value,...");

    public static final AgentOption<FixedOptionValue<String[]>> TELEMETRY_EXCLUDED_METRICS =
            AgentOption.list("telemetry.ExcludedMetrics", "names of metrics not sent");

    /**
     * An invalid number here falls back to 60, because integer options made this way are not
     * nullable.
     */
    public static final AgentOption<FixedOptionValue<Integer>> TELEMETRY_FLUSH_INTERVAL_SECONDS =
            AgentOption.integer("telemetry.FlushIntervalSeconds", 60, "seconds between telemetry exports");

    public static final AgentOption<FixedOptionValue<String>> MC_CONTROLLER_HOST =
            AgentOption.string(AgentProperty.CONTROLLER_HOST.key(), "", "controller host");

    /**
     * The default of zero stands for the protocol's port, as the description says.
     */
    public static final AgentOption<FixedOptionValue<Integer>> MC_CONTROLLER_PORT =
            AgentOption.integer(AgentProperty.CONTROLLER_PORT.key(), 0, "controller port (0: the protocol's)");

    /**
     * On by default. Only text that parses as false turns it off, because any other text falls
     * back to true.
     */
    public static final AgentOption<FixedOptionValue<Boolean>> MC_CONTROLLER_SECURE =
            AgentOption.bool(AgentProperty.CONTROLLER_SECURE.key(), true, "controller uses https");

    private OceanicJarAgentConfig() {
    }
}
