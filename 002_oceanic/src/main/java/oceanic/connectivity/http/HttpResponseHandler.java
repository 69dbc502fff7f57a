package oceanic.connectivity.http;

import java.io.IOException;

import oceanic.logger.Logger;

/** Turns a response into a message, or throws for a status it does not accept. */
public interface HttpResponseHandler<T> {

    T parseResponse(Logger logger, HttpResponse response) throws IOException;
}
