package oceanic.portal.messages;

import java.util.LinkedHashMap;
import java.util.Map;

/** The configuration the controller holds for this node: settings (long names) to merge. */
public class NodeConfigResponseMessage {

    private Map<String, Object> properties;

    /** Values as text; empty when the controller sent none. */
    public Map<String, String> getProperties() {
        final Map<String, String> values = new LinkedHashMap<>();
        if (properties != null) {
            for (final Map.Entry<String, Object> entry : properties.entrySet()) {
                values.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
        return values;
    }
}
