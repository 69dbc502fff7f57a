/*
 * Builds, from one network configuration, the portal URL, the message transporter and the events
 * transporter that the controller code uses. A Web Portal configuration wins when present: one
 * AwsHttpTransport carrying the organization id header and the portal's AWS keys serves both
 * messages and events. Otherwise the dedicated settings yield two transports sharing one optional
 * SSL socket factory. These are an AwsHttpTransport given null keys for the portal, and a plain
 * HttpTransport with an optional Authorization header for Elasticsearch. Events go to an
 * ElasticsearchEventsTransporter that also receives a portal events transporter.
 */
package oceanic.connectivity.portal;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import oceanic.Messages;
import oceanic.configuration.ConnectionConfigurationPortal;
import oceanic.configuration.ConnectionConfigurationPortalDedicated;
import oceanic.configuration.NetworkConfiguration;
import oceanic.connectivity.EventsTransporter;
import oceanic.connectivity.MessageTransporter;
import oceanic.connectivity.elasticsearch.ElasticsearchEventsTransporter;
import oceanic.connectivity.http.HttpTransport;
import oceanic.connectivity.http.UrlFactory;
import oceanic.connectivity.http.configuration.HttpEndpointConfiguration;
import oceanic.connectivity.aws.AwsHttpTransport;
import oceanic.logger.Logger;
import oceanic.portal.ControllerException;
import oceanic.portal.PortalApi;

/**
 * The transports for the configured mode. Web Portal: AWS-signed requests carrying the
 * organization id. Dedicated: unsigned requests to the portal and Elasticsearch, trusting the
 * custom trust store when one is set.
 */
public final class PortalTransports {

    private final String portalUrl;
    private final MessageTransporter messageTransporter;
    private final EventsTransporter eventsTransporter;

    private PortalTransports(final String portalUrl, final MessageTransporter messageTransporter, final EventsTransporter eventsTransporter) {
        this.portalUrl = portalUrl;
        this.messageTransporter = messageTransporter;
        this.eventsTransporter = eventsTransporter;
    }

    public static PortalTransports create(final Logger logger, final NetworkConfiguration network) throws ControllerException {
        final ConnectionConfigurationPortal webPortal = network.getPortal();
        // The Web Portal configuration is checked first, so the dedicated settings are ignored
        // whenever it is non-null.
        if (webPortal != null) {
            final Map<String, String> headers = new HashMap<>();
            headers.put(PortalApi.HTTP_REQUEST_ORG_ID_HEADER_NAME, webPortal.getOrgId());
            final AwsHttpTransport transport = new AwsHttpTransport(logger, null, webPortal.isUseJavaHttpProxy(), headers,
                    webPortal.getAwsKeys());
            // One UrlFactory and one transport back both transporters, so messages and events
            // share the base URL, headers and proxy choice.
            final UrlFactory urls = new UrlFactory(logger, webPortal.getEndpoint().getBaseUrl(), webPortal.isUseSunNetHttp());
            return new PortalTransports(webPortal.getEndpoint().getBaseUrl(), new MessageTransporter(urls, transport),
                    new PortalEventsTransporter(logger, urls, transport));
        }
        final ConnectionConfigurationPortalDedicated dedicated = network.getDedicated();
        final HttpEndpointConfiguration portal = dedicated.getPortal().getEndpoint();
        final HttpEndpointConfiguration elasticsearch = dedicated.getElasticsearch().getEndpoint();
        // Relay settings are only logged; the connections built below still go straight to the
        // portal and Elasticsearch endpoints.
        if (dedicated.getRelay().isUsed()) {
            logger.debug("relay settings given; connecting directly to " + portal.getBaseUrl() + " and " + elasticsearch.getBaseUrl());
        }
        SSLSocketFactory socketFactory = null;
        // Without a configured trust store the factory stays null, and HttpTransport then leaves
        // HTTPS connections with their default factory.
        if (dedicated.getTrustStore().isConfigured()) {
            for (final HttpEndpointConfiguration endpoint : new HttpEndpointConfiguration[] { portal, elasticsearch }) {
                // A plain http endpoint with a trust store configured only causes a warning; the
                // factory is still built and creation continues.
                if (!endpoint.isSecure()) {
                    logger.warning(Messages.connectionNotConfiguredCorrectly(endpoint.getLabel()));
                }
            }
            try {
                socketFactory = dedicated.getTrustStore().createSocketFactory(logger);
            } catch (GeneralSecurityException e) {
                // A trust store that cannot produce a socket factory stops creation with a
                // ControllerException carrying the security error as its cause.
                throw new ControllerException(Messages.errorPreparingSslSocketFactory(e.getMessage()), e);
            }
        }
        // A fresh empty map is passed, so in this mode the portal transport has no fixed headers.
        final AwsHttpTransport portalTransport = new AwsHttpTransport(logger, socketFactory, dedicated.isUseJavaHttpProxy(),
                new HashMap<String, String>(), null);
        final UrlFactory portalUrls = new UrlFactory(logger, portal.getBaseUrl(), dedicated.isUseSunNetHttp());
        final Map<String, String> elasticsearchHeaders = new HashMap<>();
        // The Authorization header is added only when the credentials yield a value; otherwise
        // Elasticsearch requests carry no fixed headers.
        final String authorization = dedicated.getElasticsearchCredentials().authorization();
        if (authorization != null) {
            elasticsearchHeaders.put("Authorization", authorization);
        }
        final HttpTransport elasticsearchTransport = new HttpTransport(logger, socketFactory, dedicated.isUseJavaHttpProxy(),
                elasticsearchHeaders);
        // The message transporter and the PortalEventsTransporter share portalUrls and
        // portalTransport. The Elasticsearch UrlFactory and transport serve events only.
        return new PortalTransports(portal.getBaseUrl(), new MessageTransporter(portalUrls, portalTransport),
                new ElasticsearchEventsTransporter(logger, new UrlFactory(logger, elasticsearch.getBaseUrl(), dedicated.isUseSunNetHttp()),
                        elasticsearchTransport, new PortalEventsTransporter(logger, portalUrls, portalTransport)));
    }

    public String getPortalUrl() {
        return portalUrl;
    }

    public MessageTransporter getMessageTransporter() {
        return messageTransporter;
    }

    public EventsTransporter getEventsTransporter() {
        return eventsTransporter;
    }
}
