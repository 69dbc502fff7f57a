/*
 * Holds the agent's recognized settings, keyed by AgentProperty, plus other entries that carry a
 * known prefix. acceptAgentProperties looks up each property's key under each prefix. A match is
 * stored as a PropertyValue that remembers the exact supplied name, and path-valued properties are
 * resolved against a base directory. Leftover prefixed entries are kept as pass-through values.
 * The getters read the property map, and export merges both sets back under their supplied names.
 * A later call overwrites earlier values for the same property.
 */
package oceanic.properties;

import java.io.File;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import oceanic.utils.FilePathUtils;

public class AgentPropertiesImpl implements AgentProperties {
    public static final String WARATEK_PREFIX = "com.waratek.";
    public static final String OCEANIC_PREFIX = "oceanic.";
    public static final String[] PREFIXES = {WARATEK_PREFIX, OCEANIC_PREFIX};
    /**
     * Values of these properties are made absolute against the base directory passed to
     * acceptAgentProperties.
     */
    private static final EnumSet<AgentProperty> PROPERTIES_WITH_PATHS = EnumSet.of(
        AgentProperty.TRUST_STORE,
        AgentProperty.RULES_LOCAL,
        AgentProperty.RULES_DIR,
        AgentProperty.LOG_FILE,
        AgentProperty.DEBUG_LOG,
        AgentProperty.DEBUG_TRANSPORT_FILE);

    public static final EnumSet<AgentProperty> NOT_NEEDED_WHEN_CONNECTING_TO_PORTAL = EnumSet.of(
            AgentProperty.ELASTICSEARCH_PRESENT,
            AgentProperty.ELASTICSEARCH_HOST,
            AgentProperty.ELASTICSEARCH_PORT,
            AgentProperty.ELASTICSEARCH_SECURE,
            AgentProperty.ELASTICSEARCH_INDEX,
            AgentProperty.ELASTICSEARCH_KEY,
            AgentProperty.ELASTICSEARCH_USERNAME,
            AgentProperty.ELASTICSEARCH_PASSWORD,
            AgentProperty.CONTROLLER_SSL_VALIDATION,
            AgentProperty.TRUST_STORE,
            AgentProperty.TRUST_STORE_PASSWORD,
            AgentProperty.CONTROLLER_RELAY_JAVA_PATH,
            AgentProperty.CONTROLLER_RELAY_PORT,
            AgentProperty.CONTROLLER_RELAY_DAEMON,
            AgentProperty.ELASTICSEARCH_RELAY_PORT
    );

    private final Map<AgentProperty, PropertyValue> values = new EnumMap<>(AgentProperty.class);
    private final HashMap<String, String> passThroughValues = new HashMap<>();
    private File propertiesFile;

    public void acceptAgentProperties(final Map<String, String> readOnlyCandidates, final File baseDir) {
        // Copied so that matched keys can be removed without altering the caller's map.
        final HashMap<String, String> candidates = new HashMap<>(readOnlyCandidates);
        // Prefixes are tried in array order, and each match overwrites the stored value. So if
        // NodeId is supplied under both the first and the second prefix, the second prefix's value
        // is the one kept.
        for (final String prefix : PREFIXES) {
            for (final AgentProperty agentProperty : AgentProperty.values()) {
                final String longName = prefix + agentProperty.key();
                final String suppliedValue = candidates.get(longName);
                if (suppliedValue != null) {
                    acceptAgentProperty(baseDir, agentProperty, longName, suppliedValue);
                    candidates.remove(longName);
                }
            }
        }
        // A leftover entry is kept only when its name starts with one of the prefixes; all other
        // system or file entries are dropped.
        for (Map.Entry<String, String> entry : candidates.entrySet()) {
            final String longName = entry.getKey();
            for (final String prefix : PREFIXES)
                if (longName.startsWith(prefix))
                    passThroughValues.put(longName, entry.getValue());
        }
    }

    private void acceptAgentProperty(File baseDir, AgentProperty agentProperty, String longName, String suppliedValue) {
        final PropertyValue propertyValue = PROPERTIES_WITH_PATHS.contains(agentProperty)
                ? new PropertyValue(longName, FilePathUtils.makeAbsolute(baseDir, suppliedValue))
                : new PropertyValue(longName, suppliedValue);
        values.put(agentProperty, propertyValue);
    }

    @Override
    public PropertyValue get(AgentProperty agentProperty) {
        return values.get(agentProperty);
    }

    /** {@inheritDoc} */
    @Override
    public String getValue(AgentProperty agentProperty) {
        final PropertyValue candidate = get(agentProperty);
        return candidate != null ? candidate.value() : null;
    }

    @Override
    public Map<String, String> export() {
        // Keys keep the exact names as supplied, prefix included, so a property read under one
        // prefix is exported under that same prefix.
        Map<String, String> result = new HashMap<>(passThroughValues);
        for (Map.Entry<AgentProperty, PropertyValue> value : values.entrySet()) {
            final PropertyValue propertyValue = value.getValue();
            result.put(propertyValue.longName(), propertyValue.value());
        }
        return result;
    }

    @Override
    public boolean getBooleanOrTrue(AgentProperty agentProperty) {
        // Anything other than a case-insensitive "false", including an absent value, yields true.
        return (!("false".equalsIgnoreCase(getValue(agentProperty))));
    }

    @Override
    public boolean getBooleanOrFalse(AgentProperty agentProperty) {
        // Boolean.parseBoolean returns true only for a case-insensitive "true"; null and every
        // other value give false.
        return Boolean.parseBoolean(getValue(agentProperty));
    }

    @Override
    public boolean isSpecifiedByUser(AgentProperty agentProperty) {
        // Any stored value counts as specified, whatever its text.
        return getValue(agentProperty) != null;
    }

    void setPropertiesFile(File propertiesFile) {
        this.propertiesFile = propertiesFile;
    }

    @Override
    public File propertiesFile() {
        return propertiesFile;
    }

    @Override
    public void updateProperties(Map<String, String> values) {
        // Reuses the prefix matching with a null base directory, so new entries merge over the
        // existing ones rather than replacing the whole set.
        acceptAgentProperties(values, null);
    }
}
