package oceanic.connectivity.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** The answer to one request; the body is the error body for status codes of 400 and above. */
public class HttpResponse {

    private final HttpURLConnection connection;

    public HttpResponse(final HttpURLConnection connection) {
        this.connection = connection;
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public InputStream getInputStream() throws IOException {
        final InputStream body = getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
        return body != null ? body : new ByteArrayInputStream(new byte[0]);
    }

    public String getUrl() {
        return connection.getURL().toString();
    }
}
