/*
 * Builds an SSLSocketFactory that checks server certificates against a trust store loaded from a
 * given file first, then falls back to the JVM's default trust store. create checks the file path
 * and password, then loads a default and a file-based X509TrustManager. It wraps the two in one
 * composite manager and initializes an SSLContext with that manager alone.
 */
package oceanic.connectivity.http;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import oceanic.logger.Logger;

public class CustomTrustSslSocketFactory
{

    /**
     * Callers get either a ready factory or an exception; file, password and loading problems all
     * surface as KeyStoreException.
     */
    public static SSLSocketFactory create(final Logger logger, final String trustStore, final String trustStorePassword)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException
    {
        final X509TrustManager trustManager = getTrustManager(logger, trustStore, trustStorePassword);

        return createSslSocketFactory(trustManager);
    }

    private static X509TrustManager getTrustManager(final Logger logger, final String trustStore, final String trustStorePassword) throws KeyStoreException
    {
        final File oceanicTrustStoreFile = new File(trustStore);
        // A missing path, a directory or an unreadable file is rejected before any loading, so the
        // exception names the path given.
        if (!oceanicTrustStoreFile.exists() || !oceanicTrustStoreFile.isFile() || !oceanicTrustStoreFile.canRead())
        {
            throw new KeyStoreException("invalid trustStore file: " + trustStore);
        }
        // Null and empty passwords are both refused here, so the toCharArray call further down
        // never sees null.
        if (trustStorePassword == null || trustStorePassword.length() == 0)
        {
            throw new KeyStoreException("invalid trustStorePassword: " + trustStorePassword);
        }
        return prepareOceanicTrustManagerFromCustomTrustStore(logger, trustStore, trustStorePassword);
    }

    private static X509TrustManager prepareOceanicTrustManagerFromCustomTrustStore(final Logger logger, final String oceanicTrustStore,
                                                                                   final String oceanicTrustPassword) throws KeyStoreException
    {
        try
        {
            // First, we get default TrustManager
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust material (cacerts, or
            // javax.net.ssl.trustStore when that is set).
            tmf.init((KeyStore) null);

            final X509TrustManager defaultTm = extractX509TrustManager(tmf);

            // Second, we get Oceanic TrustManager
            final FileInputStream oceanicKeys = new FileInputStream(oceanicTrustStore);
            final KeyStore oceanicKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // The store type is the JVM default from KeyStore.getDefaultType, so the file must be
            // in that format for load to succeed.
            oceanicKeyStore.load(oceanicKeys, oceanicTrustPassword.toCharArray());
            oceanicKeys.close();

            // A fresh factory is needed because the first one is already initialized with the
            // default store.
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(oceanicKeyStore);

            final X509TrustManager oceanicTm = extractX509TrustManager(tmf);

            return new X509TrustManager()
            {
                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    // Advertised issuers come only from the default store, not from the loaded
                    // file.
                    return defaultTm.getAcceptedIssuers();
                }

                @Override
                public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
                {
                    try
                    {
                        logger.debug("Custom X509TrustManager is checking server trust based on AAMS Agent trust store.");
                        // Success returns at once. A CertificateException falls through to the
                        // default check, so a chain passes if either store trusts it and otherwise
                        // fails with the default manager's exception.
                        oceanicTm.checkServerTrusted(chain, authType);
                    }
                    catch (final CertificateException ce)
                    {
                        defaultTm.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
                {
                    // Client certificates are judged by the default store alone.
                    defaultTm.checkClientTrusted(chain, authType);
                }
            };
        }
        catch (final Exception ex)
        {
            // Every failure in this block, including I/O and wrong-password errors, is rethrown as
            // a KeyStoreException that carries the original message as text.
            throw new KeyStoreException("Error while configuring AAMS Agent trustStore: " + ex.getMessage());
        }
    }

    private static SSLSocketFactory createSslSocketFactory(final X509TrustManager trustManager) throws NoSuchAlgorithmException, KeyManagementException
    {
        SSLContext sslContext;
        try
        {
            // Asks for TLSv1.2, and if the runtime has no provider under that name, the generic
            // "SSL" context is used instead.
            sslContext = SSLContext.getInstance("TLSv1.2");
        }
        catch (final NoSuchAlgorithmException oldJdkException)
        {
            sslContext = SSLContext.getInstance("SSL");
        }

        // Null key managers leave the provider's defaults in place; the composite manager is the
        // only trust manager.
        sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    private static X509TrustManager extractX509TrustManager(final TrustManagerFactory tmf) throws KeyStoreException
    {
        // Returns the first X509TrustManager the factory reports, and throws if there is none.
        for (final TrustManager tm : tmf.getTrustManagers())
        {
            if (tm instanceof X509TrustManager)
            {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("X509TrustManager not found in TrustManagerFactory");
    }

}
