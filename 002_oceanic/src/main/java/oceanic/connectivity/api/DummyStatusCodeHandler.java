package oceanic.connectivity.api;

import java.io.IOException;

import oceanic.connectivity.http.HttpResponse;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.logger.Logger;

/** Accepts any answer: reaching the server is all that is checked. Gives the status code. */
public final class DummyStatusCodeHandler {

    public static final HttpResponseHandler<Integer> HTTP_HANDLER = new HttpResponseHandler<Integer>() {
        @Override
        public Integer parseResponse(final Logger logger, final HttpResponse response) throws IOException {
            return response.getResponseCode();
        }
    };

    private DummyStatusCodeHandler() {
    }
}
