package oceanic.events;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A security event raised in the core, queued in HostEvents for delivery to the controller. */
public class SecurityEvent {

    private final long timestamp;
    private final Map<String, String> fields;

    public SecurityEvent(final long timestamp, final Map<String, String> fields) {
        this.timestamp = timestamp;
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** The event's named values (e.g. the CEF header and extension fields), in insertion order. */
    public Map<String, String> getFields() {
        return fields;
    }
}
