package oceanic.configuration;

import oceanic.portal.PortalApi;
import oceanic.portal.PortalMode;

/**
 * The kind of controller and the route set used with it: the Web Portal speaks API v2, a dedicated
 * portal the legacy API.
 */
public class AgentConfiguration {

    private final PortalMode portalMode;
    private final PortalApi portalApi;

    public AgentConfiguration(final PortalMode portalMode) {
        this.portalMode = portalMode;
        this.portalApi = portalMode == PortalMode.WEB_PORTAL ? PortalApi.V2 : PortalApi.LEGACY_UNVERSIONED;
    }

    public PortalMode getPortalMode() {
        return portalMode;
    }

    public PortalApi getPortalApi() {
        return portalApi;
    }
}
