/*
 * Bundles, for each of the two dedicated-mode endpoints, a display label with the four
 * AgentProperty keys for host, port, secure flag and relay flag. Code can then read either
 * endpoint's settings the same way; RelayConfiguration iterates values() to read each relay flag.
 */
package oceanic.configuration;

import oceanic.Messages;
import oceanic.properties.AgentProperty;

/** The settings naming one endpoint of the dedicated mode: host, port, secure and relay flag. */
public enum EndpointProperties {
    /**
     * The portal endpoint reads the Controller host, port, secure and relay settings.
     */
    PORTAL(Messages.LABEL_PORTAL, AgentProperty.CONTROLLER_HOST, AgentProperty.CONTROLLER_PORT,
            AgentProperty.CONTROLLER_SECURE, AgentProperty.CONTROLLER_RELAY),
    /**
     * The Elasticsearch endpoint reads the matching Elasticsearch settings.
     */
    ELASTIC_SEARCH(Messages.LABEL_ELASTICSEARCH, AgentProperty.ELASTICSEARCH_HOST, AgentProperty.ELASTICSEARCH_PORT,
            AgentProperty.ELASTICSEARCH_SECURE, AgentProperty.ELASTICSEARCH_RELAY);

    public final String label;
    public final AgentProperty host;
    public final AgentProperty port;
    public final AgentProperty secure;
    public final AgentProperty relay;

    EndpointProperties(final String label, final AgentProperty host, final AgentProperty port,
                       final AgentProperty secure, final AgentProperty relay) {
        this.label = label;
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.relay = relay;
    }
}
