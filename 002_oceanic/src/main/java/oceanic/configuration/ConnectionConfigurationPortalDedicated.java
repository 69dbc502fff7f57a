/*
 * Holds the dedicated-mode settings: the portal and Elasticsearch transports, credentials, trust
 * store, relay settings and the events index name. The constructor rejects an invalid index name
 * and otherwise stores every value as given. The getters return these values unchanged.
 */
package oceanic.configuration;

import java.util.regex.Pattern;

import oceanic.Messages;
import oceanic.connectivity.ElasticsearchCredentials;
import oceanic.connectivity.http.configuration.HttpTransportConfiguration;

/** The dedicated mode: the portal (controller) for node messages, Elasticsearch for events. */
public class ConnectionConfigurationPortalDedicated {

    /** Used when ElasticsearchIndex is not set. */
    public static final String DEFAULT_INDEX_NAME = "oceanic";

    /** Characters Elasticsearch refuses in index names, plus upper case. */
    private static final Pattern INVALID_INDEX_CHARACTERS = Pattern.compile("[\\\\/*?\"<>| ,#:A-Z]");

    private final HttpTransportConfiguration portal;
    private final HttpTransportConfiguration elasticsearch;
    private final ElasticsearchCredentials elasticsearchCredentials;
    private final TrustStoreConfiguration trustStore;
    /**
     * Never null after construction: a null or blank name is replaced by DEFAULT_INDEX_NAME.
     */
    private final String indexName;
    private final RelayConfiguration relay;
    private final boolean useJavaHttpProxy;
    private final boolean useSunNetHttp;

    public ConnectionConfigurationPortalDedicated(final HttpTransportConfiguration portal, final HttpTransportConfiguration elasticsearch,
                                                  final ElasticsearchCredentials elasticsearchCredentials, final TrustStoreConfiguration trustStore,
                                                  final String indexName, final RelayConfiguration relay,
                                                  final boolean useJavaHttpProxy, final boolean useSunNetHttp) throws ConfigurationException {
        // The character check runs before the default is applied. So "Events" fails on the
        // upper-case E, and a name made of spaces fails too, because the space is in the refused
        // set.
        if (indexName != null && INVALID_INDEX_CHARACTERS.matcher(indexName).find()) {
            throw new ConfigurationException(Messages.invalidCharacterInIndexName(indexName));
        }
        this.portal = portal;
        this.elasticsearch = elasticsearch;
        this.elasticsearchCredentials = elasticsearchCredentials;
        this.trustStore = trustStore;
        // Only names that pass the check reach this line. A null or empty name, or one of
        // whitespace other than spaces such as a tab, becomes "oceanic"; any other name is kept
        // untrimmed.
        this.indexName = indexName == null || indexName.trim().isEmpty() ? DEFAULT_INDEX_NAME : indexName;
        this.relay = relay;
        this.useJavaHttpProxy = useJavaHttpProxy;
        this.useSunNetHttp = useSunNetHttp;
    }

    public HttpTransportConfiguration getPortal() {
        return portal;
    }

    public HttpTransportConfiguration getElasticsearch() {
        return elasticsearch;
    }

    public ElasticsearchCredentials getElasticsearchCredentials() {
        return elasticsearchCredentials;
    }

    public TrustStoreConfiguration getTrustStore() {
        return trustStore;
    }

    public String getIndexName() {
        return indexName;
    }

    public RelayConfiguration getRelay() {
        return relay;
    }

    public boolean isUseJavaHttpProxy() {
        return useJavaHttpProxy;
    }

    public boolean isUseSunNetHttp() {
        return useSunNetHttp;
    }
}
