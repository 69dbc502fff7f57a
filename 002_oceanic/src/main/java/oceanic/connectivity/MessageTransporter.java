/*
 * Sends the node's calls to the portal over one shared HttpTransport, building each URL from a
 * PortalApi route through the UrlFactory. Registration and status turn a map into JSON, encode it
 * as UTF-8 and pass it to send without content encoding; configuration and rules use query, which
 * takes no request body. Registration passes null credentials, while the other three pass the
 * node's credentials. Each call has its own response handler, which decides which status codes
 * count as success and turns the others into an IOException.
 */
package oceanic.connectivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import oceanic.connectivity.api.ApiExceptions;
import oceanic.connectivity.api.NodeConfigResponseHandlers;
import oceanic.connectivity.http.HttpResponse;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.connectivity.http.HttpTransport;
import oceanic.connectivity.http.UrlFactory;
import oceanic.logger.Logger;
import oceanic.portal.NodeCredentials;
import oceanic.portal.PortalApi;
import oceanic.portal.messages.NodeConfigResponseMessage;
import oceanic.portal.messages.NodeRegistrationResponseMessage;
import oceanic.portal.messages.NodeStatusResponseMessage;

/** The node's messages to the portal: register, status, configuration and the rules file. */
public class MessageTransporter {

    /**
     * Which status codes a registration answer may carry is decided by the handler built from the
     * message class, not here.
     */
    private static final HttpResponseHandler<NodeRegistrationResponseMessage> REGISTRATION_HANDLER =
            JsonMessagesTranslator.responseHandler(NodeRegistrationResponseMessage.class);

    /** 401 and 403 mean unauthorized, 404 an unknown node, 410 a deleted one. */
    private static final HttpResponseHandler<NodeStatusResponseMessage> STATUS_HANDLER =
            new HttpResponseHandler<NodeStatusResponseMessage>() {
                @Override
                public NodeStatusResponseMessage parseResponse(final Logger logger, final HttpResponse response) throws IOException {
                    // Only 200 carries a body to parse; 401, 403, 404 and 410 return a message
                    // with a fixed state string, so these outcomes reach the caller of
                    // putNodeStatus as a normal result rather than an exception, while any other
                    // code, such as 500, throws.
                    switch (response.getResponseCode()) {
                        case HttpURLConnection.HTTP_OK:
                            // The JSON body is mapped onto a fresh, empty message, which is then
                            // returned.
                            return JsonMessagesTranslator.mapJsonToResponseMessage(logger, response.getInputStream(),
                                    new NodeStatusResponseMessage());
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            return new NodeStatusResponseMessage("UNAUTHORIZED");
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            return new NodeStatusResponseMessage("REGISTRATION_REQUIRED");
                        case HttpURLConnection.HTTP_GONE:
                            return new NodeStatusResponseMessage("DELETED");
                        default:
                            throw ApiExceptions.badStatusCode(response);
                    }
                }
            };

    /**
     * Encodes the JSON request bodies of registerNode and putNodeStatus.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final UrlFactory urlFactory;
    private final HttpTransport transport;

    public MessageTransporter(final UrlFactory urlFactory, final HttpTransport transport) {
        this.urlFactory = urlFactory;
        this.transport = transport;
    }

    /**
     * Registration is the only call here that passes null credentials to the transport.
     */
    public NodeRegistrationResponseMessage registerNode(final PortalApi api, final Map<String, Object> registration) throws IOException {
        return transport.send(null, HttpRequestMethod.POST, urlFactory.getUrl(api.postRegisterNodeRoute()),
                CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage(),
                JsonMessagesTranslator.toJson(registration).getBytes(UTF8), ContentEncoder.NO_ENCODING, REGISTRATION_HANDLER);
    }

    public NodeStatusResponseMessage putNodeStatus(final NodeCredentials credentials, final PortalApi api,
                                                   final Map<String, Object> status) throws IOException {
        // The node id comes from the credentials, so credentials must not be null; getId() is
        // called before anything is sent.
        return transport.send(credentials, HttpRequestMethod.PUT, urlFactory.getUrl(api.putNodeStatusRoute(credentials.getId())),
                CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage(),
                JsonMessagesTranslator.toJson(status).getBytes(UTF8), ContentEncoder.NO_ENCODING, STATUS_HANDLER);
    }

    public NodeConfigResponseMessage getNodeConfig(final NodeCredentials credentials, final PortalApi api) throws IOException {
        // The status codes accepted for the configuration answer are decided by
        // NodeConfigResponseHandlers.DEFAULT_RESPONSE_HANDLER.
        return transport.query(credentials, HttpRequestMethod.GET, urlFactory.getUrl(api.getConfigRoute(credentials.getId())),
                CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage(), NodeConfigResponseHandlers.DEFAULT_RESPONSE_HANDLER);
    }

    /** Writes the rules file the portal holds for the node into target (replaced). */
    public void fetchRulesToFile(final NodeCredentials credentials, final PortalApi api, final String nodeId, final File target)
            throws IOException {
        // The route uses the nodeId argument rather than credentials.getId(), so the two may
        // differ.
        transport.query(credentials, HttpRequestMethod.GET, urlFactory.getUrl(api.getRulesRoute(nodeId)),
                CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage(), new HttpResponseHandler<Void>() {
                    @Override
                    public Void parseResponse(final Logger logger, final HttpResponse response) throws IOException {
                        // Only 200 is accepted; any other code, including another 2xx such as 204,
                        // throws before target is opened, so an existing file is left as it was.
                        if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw ApiExceptions.badStatusCode(response);
                        }
                        final InputStream in = response.getInputStream();
                        try {
                            // Without REPLACE_EXISTING an existing target would make Files.copy
                            // throw FileAlreadyExistsException instead of overwriting it.
                            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } finally {
                            // Closed in finally so the response stream is released even when the
                            // copy throws.
                            in.close();
                        }
                        logger.debug("rules written to " + target.getPath());
                        return null;
                    }
                });
    }
}
