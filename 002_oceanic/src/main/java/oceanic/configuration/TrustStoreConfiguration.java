package oceanic.configuration;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocketFactory;

import oceanic.connectivity.http.CustomTrustSslSocketFactory;
import oceanic.logger.Logger;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;
import oceanic.properties.Encryption;
import oceanic.utils.StringUtils;

/** The custom trust store (trustStore, trustStorePassword) for the dedicated connections. */
public class TrustStoreConfiguration {

    private final String path;
    private final String password;

    private TrustStoreConfiguration(final String path, final String password) {
        this.path = path;
        this.password = password;
    }

    /** The password may be given encrypted. */
    public static TrustStoreConfiguration fromProperties(final AgentProperties properties, final Encryption encryption) {
        return new TrustStoreConfiguration(properties.getValue(AgentProperty.TRUST_STORE),
                encryption.decryptIfEncrypted(properties.getValue(AgentProperty.TRUST_STORE_PASSWORD)));
    }

    public boolean isConfigured() {
        return !StringUtils.isBlank(path);
    }

    /** A factory trusting this store as well as the JVM's own. */
    public SSLSocketFactory createSocketFactory(final Logger logger) throws GeneralSecurityException {
        return CustomTrustSslSocketFactory.create(logger, path, password);
    }
}
