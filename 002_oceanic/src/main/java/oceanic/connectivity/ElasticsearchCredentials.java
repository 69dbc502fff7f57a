package oceanic.connectivity;

import java.nio.charset.Charset;
import java.util.Base64;

/** Elasticsearch basic-auth user and password; the deprecated key is kept as given. */
public class ElasticsearchCredentials {

    private final String username;
    private final String password;
    private final String key;

    public ElasticsearchCredentials(final String username, final String password, final String key) {
        this.username = username;
        this.password = password;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The Authorization header value, or null without a username. */
    public String basicAuthorization() {
        if (username == null || username.isEmpty())
            return null;
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + (password == null ? "" : password)).getBytes(Charset.forName("UTF-8")));
    }
}
