/*
 * Holds the Web Portal connection settings as passed to the constructor and returns them unchanged
 * from its getters. Nothing here validates or copies the values, so a null argument is returned as
 * null.
 */
package oceanic.configuration;

import oceanic.connectivity.aws.AwsKeys;
import oceanic.connectivity.http.configuration.HttpEndpointConfiguration;

/** The Web Portal connection: one endpoint, requests signed with the AWS keys. */
public class ConnectionConfigurationPortal {

    private final HttpEndpointConfiguration endpoint;
    private final AwsKeys awsKeys;
    private final String orgId;
    private final boolean useJavaHttpProxy;
    private final boolean useSunNetHttp;

    /**
     * Stores the endpoint, keys, organisation id and the two HTTP flags as given; the object is
     * immutable after construction.
     */
    public ConnectionConfigurationPortal(final HttpEndpointConfiguration endpoint, final AwsKeys awsKeys, final String orgId,
                                         final boolean hostAlternatives, final boolean useJavaHttpProxy, final boolean useSunNetHttp) {
        this.endpoint = endpoint;
        this.awsKeys = awsKeys;
        this.orgId = orgId;
        this.useJavaHttpProxy = useJavaHttpProxy;
        this.useSunNetHttp = useSunNetHttp;
    }

    public HttpEndpointConfiguration getEndpoint() {
        return endpoint;
    }

    public AwsKeys getAwsKeys() {
        return awsKeys;
    }

    public String getOrgId() {
        return orgId;
    }

    /**
     * Both flags are fixed at construction and are read from here by whatever sets up the HTTP
     * connection.
     */
    public boolean isUseJavaHttpProxy() {
        return useJavaHttpProxy;
    }

    public boolean isUseSunNetHttp() {
        return useSunNetHttp;
    }
}
