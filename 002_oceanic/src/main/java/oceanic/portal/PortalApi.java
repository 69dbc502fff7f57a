/*
 * Maps each supported version of the portal HTTP API to its route strings for node registration,
 * status updates, rule download and configuration, and gives each version a readable label. The
 * legacy routes carry the node id in the path or query string. The V2 routes ignore the nodeId
 * argument and return fixed paths.
 */
package oceanic.portal;

/**
 * Provides methods to resolve API routes for different versions of the Portal HTTP API.
 */
public enum PortalApi {
    LEGACY_UNVERSIONED("legacy API") {
        @Override
        public String postRegisterNodeRoute() {
            return "/api/nodes";
        }

        @Override
        public String putNodeStatusRoute(String nodeId) {
            return "/api/nodes/" + nodeId + "/status";
        }

        @Override
        public String getRulesRoute(String nodeId) {
            // The id is appended as given, so nodeId "n1" yields /api/files/jvc.rules?nodeId=n1.
            return "/api/files/jvc.rules?nodeId=" + nodeId;
        }

        @Override
        public String getConfigRoute(String nodeId) {
            return "/api/nodes/" + nodeId + "/config";
        }
    },

    V2("API v2") {
        @Override
        public String postRegisterNodeRoute() {
            return "/api/2/agents";
        }

        @Override
        public String putNodeStatusRoute(final String nodeId) {
            return "/api/2/agents/status";
        }

        @Override
        public String getRulesRoute(final String nodeId) {
            return "/api/2/agents/file/jvc.rules";
        }

        @Override
        public String getConfigRoute(String nodeId) {
            return "/api/2/agents/config";
        }
    },;

    public static final long VERSION_2 = 2;
    public static final String HTTP_REQUEST_ORG_ID_HEADER_NAME = "X-WTK-OrgId";
    public static final String HTTP_REQUEST_AUTH_HEADER_NAME = "X-WTK-Auth";
    /**
     * Date-time format pattern: the date, the time with milliseconds, then the zone offset.
     */
    public static final String JVM_AGENT_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";

    public abstract String postRegisterNodeRoute();
    public abstract String putNodeStatusRoute(String nodeId);
    public abstract String getRulesRoute(String nodeId);
    public abstract String getConfigRoute(String nodeId);

    private final String label;

    PortalApi(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
