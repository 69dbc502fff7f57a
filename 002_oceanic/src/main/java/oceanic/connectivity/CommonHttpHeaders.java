package oceanic.connectivity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CommonHttpHeaders {

    private CommonHttpHeaders() {
    }

    /** A new, modifiable map: JSON content in UTF-8, JSON accepted. */
    public static Map<String, String> makeDefaultHttpHeadersForJsonMessage() {
        final Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json; charset=UTF-8");
        headers.put("Accept", "application/json");
        return headers;
    }
}
