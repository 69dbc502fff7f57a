package oceanic.configuration;

import java.io.File;

import oceanic.properties.AgentProperties;

/**
 * The relay settings as read: whether the portal or Elasticsearch is set to be reached through a
 * local relay process. No relay process is started; connections go directly to the endpoints, so
 * the relay's port, java path and daemon settings take no part.
 */
public class RelayConfiguration {

    private final boolean used;

    private RelayConfiguration(final boolean used) {
        this.used = used;
    }

    public static RelayConfiguration fromProperties(final File oceanicHome, final AgentProperties properties) {
        boolean used = false;
        for (final EndpointProperties endpoint : EndpointProperties.values()) {
            used |= properties.getBooleanOrFalse(endpoint.relay);
        }
        return new RelayConfiguration(used);
    }

    public boolean isUsed() {
        return used;
    }
}
