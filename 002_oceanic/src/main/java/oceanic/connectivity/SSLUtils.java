/*
 * Installs, for the whole JVM, a TLS socket factory whose trust manager accepts every certificate
 * chain, together with a host name verifier that accepts every host, as the defaults for
 * HttpsURLConnection.
 */
package oceanic.connectivity;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class SSLUtils {

    private SSLUtils() {
    }

    /**
     * JVM-wide: HTTPS connections made without their own socket factory then accept any server
     * certificate and any host name (ControllerSSLCertificateValidation=false).
     */
    public static void disableSSLCertificateValidation() throws GeneralSecurityException {
        // Both check methods are empty, so they never throw CertificateException and any chain
        // passes.
        final TrustManager trustAll = new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
            }
        };
        // Only the trust managers are replaced; null key managers leave the provider's default key
        // handling in place.
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { trustAll }, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Returning true for every host name means a mismatch between the certificate and the
        // requested host is never reported.
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(final String hostname, final SSLSession session) {
                return true;
            }
        });
    }
}
