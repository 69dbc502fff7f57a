/*
 * Holds a shared handler for API discovery uploads that accepts any 2xx status without reading the
 * body and throws for any other status.
 */
package oceanic.connectivity.api;

import java.io.IOException;

import oceanic.connectivity.http.HttpResponse;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.logger.Logger;

/** Any 2xx answer means the discovery result was taken. */
public final class ApiDiscoveryResponseHandler {

    public static final HttpResponseHandler<Void> HTTP_HANDLER = new HttpResponseHandler<Void>() {
        @Override
        public Void parseResponse(final Logger logger, final HttpResponse response) throws IOException {
            // Integer division keeps the hundreds digit: 204 / 100 = 2 is accepted, while 301 /
            // 100 = 3 throws.
            if (response.getResponseCode() / 100 != 2) {
                throw ApiExceptions.badStatusCode(response);
            }
            return null;
        }
    };

    private ApiDiscoveryResponseHandler() {
    }
}
