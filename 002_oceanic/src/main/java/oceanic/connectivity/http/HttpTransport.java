/*
 * Sends one HTTP request per call and hands the response to a handler supplied by the caller.
 * query is send without a body. send merges the fixed headers with the per-call headers, adds the
 * Base64 credential header, and adds Content-Encoding when an encoded body exists. It then calls
 * the sign hook with the final headers and payload, and opens, configures and writes the
 * connection. The connection is disconnected once the handler returns, so a handler must read
 * everything it needs inside parseResponse.
 */
package oceanic.connectivity.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import oceanic.connectivity.ContentEncoder;
import oceanic.connectivity.HttpRequestMethod;
import oceanic.logger.Logger;
import oceanic.portal.NodeCredentials;
import oceanic.portal.PortalApi;

/**
 * Sends requests over HttpURLConnection: fixed headers (e.g. the organization id), the node's
 * credentials as X-WTK-Auth, an optional custom SSLSocketFactory, and no proxy unless
 * UseJavaHttpProxy is set.
 */
public class HttpTransport {

    /**
     * Applied to both connect and read, so a stalled endpoint fails the call with an IOException
     * after 30 seconds per phase instead of blocking the caller.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    protected final Logger logger;
    private final SSLSocketFactory sslSocketFactory;
    private final boolean useJavaHttpProxy;
    /**
     * Copied into each request's header map first, so a per-call header, the auth header or the
     * encoding header with the same name replaces the fixed one.
     */
    private final Map<String, String> fixedHeaders;

    public HttpTransport(final Logger logger, final SSLSocketFactory sslSocketFactory, final boolean useJavaHttpProxy,
                         final Map<String, String> fixedHeaders) {
        this.logger = logger;
        this.sslSocketFactory = sslSocketFactory;
        this.useJavaHttpProxy = useJavaHttpProxy;
        this.fixedHeaders = fixedHeaders;
    }

    public <T> T query(final NodeCredentials credentials, final HttpRequestMethod method, final URL url,
                       final Map<String, String> headers, final HttpResponseHandler<T> handler) throws IOException {
        // A null body means nothing is encoded, no Content-Encoding is set and the connection is
        // never switched to output mode.
        return send(credentials, method, url, headers, null, ContentEncoder.NO_ENCODING, handler);
    }

    public <T> T send(final NodeCredentials credentials, final HttpRequestMethod method, final URL url, final Map<String, String> headers,
                      final byte[] body, final ContentEncoder encoder, final HttpResponseHandler<T> handler) throws IOException {
        // A new map per call leaves the shared fixed headers unchanged, and its insertion order is
        // the order in which headers are set on the connection.
        final Map<String, String> allHeaders = new LinkedHashMap<>(fixedHeaders);
        allHeaders.putAll(headers);
        // The auth header is added only when an id exists. A null password becomes an empty
        // string, so id abc without a password encodes "abc:" in UTF-8 and then Base64.
        if (credentials != null && credentials.getId() != null) {
            final String auth = credentials.getId() + ":" + (credentials.getPassword() == null ? "" : credentials.getPassword());
            allHeaders.put(PortalApi.HTTP_REQUEST_AUTH_HEADER_NAME,
                    Base64.getEncoder().encodeToString(auth.getBytes(Charset.forName("UTF-8"))));
        }
        // Encoding happens before signing, so sign sees the exact bytes that are written. The
        // encoder's header value is only sent when there is a payload.
        final byte[] payload = body == null ? null : encoder.encode(body);
        if (payload != null && encoder.headerValue() != null) {
            allHeaders.put("Content-Encoding", encoder.headerValue());
        }
        // sign runs once every header is known and before the connection exists, so a header it
        // puts into the map is sent when the map is copied onto the connection. A request without
        // a body is signed with an empty array rather than null.
        sign(method, url, allHeaders, payload == null ? new byte[0] : payload);

        // Proxy.NO_PROXY bypasses the JVM proxy settings; only when useJavaHttpProxy is set does
        // openConnection consult them.
        final HttpURLConnection connection = (HttpURLConnection) (useJavaHttpProxy ? url.openConnection() : url.openConnection(Proxy.NO_PROXY));
        try {
            // The custom factory is applied only to HTTPS connections; a plain http URL never uses
            // it.
            if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            connection.setRequestMethod(method.name());
            for (final Map.Entry<String, String> header : allHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            logger.debug(method + " " + url + (payload == null ? "" : " (" + payload.length + " bytes)"));
            if (payload != null) {
                connection.setDoOutput(true);
                // Fixed-length streaming sends the exact Content-Length and spares the connection
                // from buffering the whole body.
                connection.setFixedLengthStreamingMode(payload.length);
                final OutputStream out = connection.getOutputStream();
                try {
                    out.write(payload);
                } finally {
                    out.close();
                }
            }
            // The status is logged for every response before the handler sees it, including
            // statuses the handler then rejects by throwing.
            final HttpResponse response = new HttpResponse(connection);
            logger.debug(method + " " + url + " answered " + response.getResponseCode());
            return handler.parseResponse(logger, response);
        } finally {
            // Runs even when writing or the handler throws, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }

    /** Adds the headers that sign the request; the body given is the one sent. Nothing here. */
    protected void sign(final HttpRequestMethod method, final URL url, final Map<String, String> headers, final byte[] payload)
            throws IOException {
    }
}
