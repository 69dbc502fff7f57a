package oceanic.apip;

import java.io.IOException;
import java.util.Collection;

/** Sends API discovery results (endpoint strings) to the controller. */
public interface ApiDiscoveryTransport {

    void sendApiDiscoveryMessage(Collection<String> endpoints) throws IOException;
}
