package oceanic.utils;

import java.net.InetAddress;

import oceanic.logger.Logger;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** This host's fully qualified name, or "localhost" when it cannot be found. */
    public static String getFqdn(final Logger logger) {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            logger.warning("Unable to resolve the host name: " + e);
            return "localhost";
        }
    }
}
