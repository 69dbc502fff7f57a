package oceanic.configuration;

import java.io.File;

import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;
import oceanic.utils.StringUtils;

/**
 * The relay settings as read: whether the portal and Elasticsearch connections go through a local
 * relay process, its port, the java it runs with and whether it runs as a daemon.
 */
public class RelayConfiguration {

    private final File oceanicHome;
    private final boolean controllerRelay;
    private final boolean elasticsearchRelay;
    private final String javaPath;
    private final boolean daemon;

    private RelayConfiguration(final File oceanicHome, final boolean controllerRelay, final boolean elasticsearchRelay,
                               final String javaPath, final boolean daemon) {
        this.oceanicHome = oceanicHome;
        this.controllerRelay = controllerRelay;
        this.elasticsearchRelay = elasticsearchRelay;
        this.javaPath = javaPath;
        this.daemon = daemon;
    }

    /** Without ControllerRelayJavaPath the relay runs with this JVM's java. */
    public static RelayConfiguration fromProperties(final File oceanicHome, final AgentProperties properties) {
        final String javaPath = properties.getValue(AgentProperty.CONTROLLER_RELAY_JAVA_PATH);
        return new RelayConfiguration(oceanicHome,
                properties.getBooleanOrFalse(AgentProperty.CONTROLLER_RELAY),
                properties.getBooleanOrFalse(AgentProperty.ELASTICSEARCH_RELAY),
                StringUtils.isBlank(javaPath) ? new File(new File(System.getProperty("java.home"), "bin"), "java").getPath() : javaPath,
                properties.getBooleanOrFalse(AgentProperty.CONTROLLER_RELAY_DAEMON));
    }

    public boolean isUsed() {
        return controllerRelay || elasticsearchRelay;
    }

    public File getOceanicHome() {
        return oceanicHome;
    }

    public String getJavaPath() {
        return javaPath;
    }

    public boolean isDaemon() {
        return daemon;
    }
}
