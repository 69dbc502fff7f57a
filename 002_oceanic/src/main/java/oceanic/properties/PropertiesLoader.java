/*
 * Builds the agent's settings in two passes. The first pass reads JVM system properties and
 * resolves paths against the working directory. The second reads a properties file named by one of
 * those settings and resolves paths against that file's directory. Because the file is accepted
 * second, its values override system properties for the same property. A missing or unreadable
 * file is reported on standard error and leaves only the system-property values.
 */
package oceanic.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import oceanic.Messages;
import oceanic.utils.FilePathUtils;

public final class PropertiesLoader {
    private PropertiesLoader() {
        throw new UnsupportedOperationException();
    }

    private static final File USER_DIR = FilePathUtils.normalizedFile(System.getProperty("user.dir"));

    public static AgentPropertiesImpl load() {
        final AgentPropertiesImpl agentProperties = new AgentPropertiesImpl();
        agentProperties.acceptAgentProperties((Map) System.getProperties(), USER_DIR);
        // OCEANIC_PROPERTIES wins when both are set; otherwise WARATEK_PROPERTIES is chosen even
        // if it is also unset, which gives a null PropertyValue below.
        final AgentProperty actuallySpecifiedProperty = agentProperties.isSpecifiedByUser(AgentProperty.OCEANIC_PROPERTIES)
                ? AgentProperty.OCEANIC_PROPERTIES
                : AgentProperty.WARATEK_PROPERTIES;
        final PropertyValue eitherProperties = agentProperties.get(actuallySpecifiedProperty);
        final File oceanicPropertiesFile;
        final Map<String, String> propertiesFromFile;
        if (eitherProperties == null) {
            oceanicPropertiesFile = null;
            propertiesFromFile = null;
        } else {
            final String oceanicPropertiesFileName = FilePathUtils.normalize(eitherProperties.value());
            // A relative name such as conf/agent.properties is resolved against the JVM's
            // user.dir.
            oceanicPropertiesFile = FilePathUtils.makeAbsoluteFile(USER_DIR, oceanicPropertiesFileName);
            agentProperties.setPropertiesFile(oceanicPropertiesFile);
            propertiesFromFile = loadProperties(actuallySpecifiedProperty, oceanicPropertiesFileName, oceanicPropertiesFile);
            // Values are trimmed because Properties.load keeps trailing whitespace in values.
            if (propertiesFromFile != null) {
                trimPropertyValues(propertiesFromFile);
            }
        }
        if (propertiesFromFile != null) {
            agentProperties.acceptAgentProperties(propertiesFromFile, oceanicPropertiesFile.getParentFile());
            // Only after the file was read, the selecting property's value is replaced with the
            // file's absolute path.
            eitherProperties.setValue(oceanicPropertiesFile.getAbsolutePath());
        }
        return agentProperties;
    }

    private static void trimPropertyValues(Map<String, String> propertiesFromFile) {
        for (Map.Entry<String, String> entry : propertiesFromFile.entrySet())
            entry.setValue(entry.getValue().trim());
    }

    private static Map<String, String> loadProperties(AgentProperty property, String oceanicPropertiesFileName, File oceanicPropertiesFile) {
        try {
            final FileInputStream fis = new FileInputStream(oceanicPropertiesFile);
            try {
                final Properties props = new Properties();
                // The loaded Properties is returned as a string map through a double cast, and
                // trimPropertyValues later writes through it in place.
                props.load(fis);
                //noinspection unchecked
                return (Map<String, String>) (Map) props;
            } finally {
                fis.close();
            }
        } catch (IOException ignored) {
            // A missing or unreadable file is reported on stderr.
            System.err.println("AAMS Agent error: " + Messages.invalidAgentPropertiesFile(oceanicPropertiesFileName, property));
        }
        return null;
    }
}
