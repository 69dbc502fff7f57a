/*
 * Validates and holds one endpoint's host, port and scheme, and builds its base URL from them.
 * Instances come only from create, which rejects a blank host or a port outside 1 to 65535 with a
 * ConfigurationException naming the label.
 */
package oceanic.connectivity.http.configuration;

import oceanic.configuration.ConfigurationException;
import oceanic.logger.Logger;
import oceanic.utils.StringUtils;

/** Host, port and scheme of one HTTP endpoint. */
public class HttpEndpointConfiguration {

    private final String label;
    private final String host;
    private final int port;
    private final boolean secure;

    private HttpEndpointConfiguration(final String label, final String host, final int port, final boolean secure) {
        this.label = label;
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    public static HttpEndpointConfiguration create(final Logger logger, final String label, final String host, final int port,
                                                   final boolean secure) throws ConfigurationException {
        if (StringUtils.isBlank(host)) {
            throw new ConfigurationException(label + " is not configured correctly. Host is not specified.");
        }
        if (port < 1 || port > 65535) {
            throw new ConfigurationException(label + " is not configured correctly. Invalid port is specified.");
        }
        // The host is trimmed only after the blank check, so surrounding spaces never reach the
        // URL.
        final HttpEndpointConfiguration endpoint = new HttpEndpointConfiguration(label, host.trim(), port, secure);
        logger.debug(label + " endpoint: " + endpoint.getBaseUrl());
        return endpoint;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSecure() {
        return secure;
    }

    /** For example https://host:48080 (no trailing slash). */
    public String getBaseUrl() {
        return (secure ? "https://" : "http://") + (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
    }
}
