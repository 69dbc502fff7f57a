package oceanic.portal.messages;

/** The identity the controller assigned on registration. */
public class NodeRegistrationResponseMessage {

    private String nodeId;
    private String password;

    public String getNodeId() {
        return nodeId;
    }

    public String getPassword() {
        return password;
    }
}
