package oceanic.connectivity.http;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;

import oceanic.logger.Logger;

/**
 * Makes request URLs from routes. With useSunNetHttp the JDK's own http(s) handlers are used even
 * when the application installed other URL handlers (Container opens their packages); where they
 * can't be reached the default handler is used.
 */
public class UrlFactory {

    private final String baseUrl;
    private final URLStreamHandler handler;

    public UrlFactory(final Logger logger, final String baseUrl, final boolean useSunNetHttp) {
        this.baseUrl = baseUrl;
        this.handler = useSunNetHttp ? jdkHandler(logger, baseUrl.substring(0, baseUrl.indexOf(':'))) : null;
    }

    private static URLStreamHandler jdkHandler(final Logger logger, final String protocol) {
        try {
            return (URLStreamHandler) Class.forName("sun.net.www.protocol." + protocol + ".Handler").newInstance();
        } catch (Throwable t) {
            logger.debug("JDK " + protocol + " handler not available, default used: " + t);
            return null;
        }
    }

    public URL getUrl(final String route) throws MalformedURLException {
        return new URL(null, baseUrl + route, handler);
    }
}
