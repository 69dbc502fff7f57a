package oceanic.properties;

import java.io.File;
import java.util.Map;

public interface AgentProperties {

    /**
     * Retrieves the value for the supplied AgentProperty, or null if there isn't one.
     *
     * <p>This is short-hand for get(AgentProperty), that will further extract the PropertyValue's
     * value.
     */
    String getValue(AgentProperty agentProperty);

    /** Retrieves the full PropertyValue, if any, for the supplied AgentProperty. */
    PropertyValue get(AgentProperty agentProperty);

    /**
     * True unless the value is "false", ignoring case. A missing value counts as true.
     */
    boolean getBooleanOrTrue(AgentProperty agentProperty);

    /**
     * True only for "true", ignoring case. Missing or other values count as false.
     */
    boolean getBooleanOrFalse(AgentProperty agentProperty);

    boolean isSpecifiedByUser(AgentProperty agentProperty);

    /**
     * Returns a map of AgentProperty keys (with prefix) and their values.
     *
     * <p>The keys of the map are the exact key as originally provided either in the properties file
     * or the command line (i.e. with the prefix).
     */
    Map<String, String> export();

    File propertiesFile();

    /**
     * Merges into the existing values; nothing is cleared.
     */
    void updateProperties(Map<String, String> values);
}
