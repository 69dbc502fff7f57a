/*
 * Reads an endpoint's port, host and secure flag from the agent properties, using the keys in
 * EndpointProperties, and wraps the HttpEndpointConfiguration built from them.
 */
package oceanic.connectivity.http.configuration;

import oceanic.configuration.ConfigurationException;
import oceanic.configuration.EndpointProperties;
import oceanic.logger.Logger;
import oceanic.properties.AgentProperties;
import oceanic.utils.StringUtils;

/** A dedicated-mode endpoint read from its settings (its relay settings: RelayConfiguration). */
public class HttpTransportConfiguration {

    private final HttpEndpointConfiguration endpoint;

    private HttpTransportConfiguration(final HttpEndpointConfiguration endpoint) {
        this.endpoint = endpoint;
    }

    public static HttpTransportConfiguration createTransportFromProperties(final Logger logger, final AgentProperties properties,
                                                                           final EndpointProperties keys, final int defaultPort)
            throws ConfigurationException {
        final String portString = properties.getValue(keys.port);
        // A missing or blank port setting keeps defaultPort. A set value is trimmed and parsed, so
        // " 9200 " gives 9200, while "92a" fails with the label's invalid-port message. A parsed
        // value out of range, such as 0, is rejected afterwards by
        // HttpEndpointConfiguration.create.
        int port = defaultPort;
        if (!StringUtils.isBlank(portString)) {
            try {
                port = Integer.parseInt(portString.trim());
            } catch (NumberFormatException e) {
                throw new ConfigurationException(keys.label + " is not configured correctly. Invalid port is specified.");
            }
        }
        // The host value is passed exactly as read; create rejects it when it is blank and trims
        // it otherwise.
        return new HttpTransportConfiguration(
                HttpEndpointConfiguration.create(logger, keys.label, properties.getValue(keys.host), port,
                        properties.getBooleanOrTrue(keys.secure)));
    }

    public HttpEndpointConfiguration getEndpoint() {
        return endpoint;
    }
}
