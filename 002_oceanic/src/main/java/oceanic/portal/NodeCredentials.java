package oceanic.portal;

/** The node id and password the controller assigned to this instance; either may be null. */
public class NodeCredentials {

    private final String id;
    private final String password;

    public NodeCredentials(final String id, final String password) {
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }
}
