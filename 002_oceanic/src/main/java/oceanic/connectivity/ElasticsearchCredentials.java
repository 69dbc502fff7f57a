package oceanic.connectivity;

import java.nio.charset.Charset;
import java.util.Base64;

/** Elasticsearch basic-auth user and password, or the deprecated API key. */
public class ElasticsearchCredentials {

    private final String username;
    private final String password;
    private final String key;

    public ElasticsearchCredentials(final String username, final String password, final String key) {
        this.username = username;
        this.password = password;
        this.key = key;
    }

    /** The Authorization header value: Basic with a username, else ApiKey with a key, else null. */
    public String authorization() {
        if (username == null || username.isEmpty())
            return key == null || key.isEmpty() ? null : "ApiKey " + key;
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + (password == null ? "" : password)).getBytes(Charset.forName("UTF-8")));
    }
}
