/*
 * Turns an HTTP response into a NodeConfigResponseMessage through one shared handler. Any status
 * other than 200 becomes an exception, and a 200 body is read as JSON into a new message.
 */
package oceanic.connectivity.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import oceanic.connectivity.JsonMessagesTranslator;
import oceanic.connectivity.http.HttpResponse;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.logger.Logger;
import oceanic.portal.messages.NodeConfigResponseMessage;

public final class NodeConfigResponseHandlers
{

    /**
     * Holds no state, so one instance can serve every request; each call fills its own new
     * NodeConfigResponseMessage.
     */
    public static final HttpResponseHandler<NodeConfigResponseMessage> DEFAULT_RESPONSE_HANDLER =
            new HttpResponseHandler<NodeConfigResponseMessage>()
            {
                @Override
                public NodeConfigResponseMessage parseResponse(final Logger logger, final HttpResponse response) throws IOException
                {

                    // Only exactly 200 counts as success, so other 2xx codes such as 204 also
                    // throw.
                    if (response.getResponseCode() != HttpURLConnection.HTTP_OK)
                    {
                        throw ApiExceptions.badStatusCode(response);
                    }

                    final InputStream inputStream = response.getInputStream();

                    return JsonMessagesTranslator.mapJsonToResponseMessage(logger, inputStream, new NodeConfigResponseMessage());
                }
            };

}
