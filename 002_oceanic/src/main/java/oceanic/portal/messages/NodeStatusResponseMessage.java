package oceanic.portal.messages;

/**
 * The controller's answer to a status report: the node's state (AUTHORIZED, UNAUTHORIZED, DELETED
 * or REGISTRATION_REQUIRED), whether new rules wait and whether an API discovery is requested.
 */
public class NodeStatusResponseMessage {

    private String status;
    private boolean configurationRefreshRequired;
    private boolean apiDiscoveryRequested;

    public NodeStatusResponseMessage() {
    }

    public NodeStatusResponseMessage(final String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public boolean isConfigurationRefreshRequired() {
        return configurationRefreshRequired;
    }

    public boolean isApiDiscoveryRequested() {
        return apiDiscoveryRequested;
    }
}
