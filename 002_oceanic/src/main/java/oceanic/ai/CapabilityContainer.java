package oceanic.ai;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the capabilities the container publishes to the core. This class is defined by the
 * container's loader, the parent of the core loader, so the core reads the same map.
 */
public final class CapabilityContainer {

    private static volatile Map<String, Object> capabilities = Collections.emptyMap();

    private CapabilityContainer() {
    }

    /** Replaces the published capabilities with a read-only copy of the given map. */
    public static void setCapabilities(final Map<String, Object> published) {
        capabilities = Collections.unmodifiableMap(new HashMap<>(published));
    }

    /** The capability published under the name, or null. */
    public static Object getCapability(final String name) {
        return capabilities.get(name);
    }
}
