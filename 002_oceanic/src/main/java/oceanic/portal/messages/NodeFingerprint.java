package oceanic.portal.messages;

/** Where this instance runs: host name, agent home and agent jar, as sent on registration. */
public class NodeFingerprint {

    private final String fqdn;
    private final String home;
    private final String agentJar;

    public NodeFingerprint(final String fqdn, final String home, final String agentJar) {
        this.fqdn = fqdn;
        this.home = home;
        this.agentJar = agentJar;
    }

    public String getFqdn() {
        return fqdn;
    }

    public String getHome() {
        return home;
    }

    public String getAgentJar() {
        return agentJar;
    }
}
