package oceanic.configuration;

import oceanic.portal.PortalMode;

/** Either the Web Portal connection or the dedicated portal and Elasticsearch connections. */
public class NetworkConfiguration {

    private final ConnectionConfigurationPortal portal;
    private final ConnectionConfigurationPortalDedicated dedicated;

    public NetworkConfiguration(final ConnectionConfigurationPortal portal) {
        this.portal = portal;
        this.dedicated = null;
    }

    public NetworkConfiguration(final ConnectionConfigurationPortalDedicated dedicated) {
        this.portal = null;
        this.dedicated = dedicated;
    }

    public PortalMode getPortalMode() {
        return portal != null ? PortalMode.WEB_PORTAL : PortalMode.DEDICATED;
    }

    /** Null in dedicated mode. */
    public ConnectionConfigurationPortal getPortal() {
        return portal;
    }

    /** Null in Web Portal mode. */
    public ConnectionConfigurationPortalDedicated getDedicated() {
        return dedicated;
    }
}
