package oceanic.connectivity.api;

import java.io.IOException;

import oceanic.connectivity.http.HttpResponse;

public final class ApiExceptions {

    private ApiExceptions() {
    }

    /** To be thrown for a status code the handler does not accept. */
    public static IOException badStatusCode(final HttpResponse response) throws IOException {
        return new IOException("Unexpected HTTP status " + response.getResponseCode() + " from " + response.getUrl());
    }
}
