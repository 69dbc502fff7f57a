/*
 * Extends HttpTransport by overriding its sign hook: when keys are present, it adds an X-Amz-Date
 * header and an Authorization header computed by authorization(); with null keys it leaves the
 * headers unchanged. authorization builds a canonical request and hashes it into a string to sign
 * under a date/region/service scope. It then derives a signing key by chaining HMAC-SHA256 steps
 * and returns the lowercase hex signature. The helpers sha256, hmac and hex supply the hashing and
 * the hex encoding.
 */
package oceanic.connectivity.aws;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocketFactory;

import oceanic.connectivity.HttpRequestMethod;
import oceanic.connectivity.http.HttpTransport;
import oceanic.logger.Logger;

/**
 * The HTTP transport to the portal. With AWS keys (Web Portal) every request is signed with AWS
 * Signature Version 4 for the API gateway ("execute-api"); without keys (dedicated portal) requests
 * go unsigned.
 */
public class AwsHttpTransport extends HttpTransport {

    /**
     * The service name placed in the credential scope and in the signing-key chain.
     */
    static final String SERVICE = "execute-api";
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Null means requests are sent unsigned.
     */
    private final AwsKeys keys;

    public AwsHttpTransport(final Logger logger, final SSLSocketFactory sslSocketFactory, final boolean useJavaHttpProxy,
                            final Map<String, String> fixedHeaders, final AwsKeys keys) {
        super(logger, sslSocketFactory, useJavaHttpProxy, fixedHeaders);
        this.keys = keys;
    }

    @Override
    protected void sign(final HttpRequestMethod method, final URL url, final Map<String, String> headers, final byte[] payload)
            throws IOException {
        if (keys == null) {
            return;
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The same amzDate value goes into the header and into the signature, so the two always
        // match; the scope date is its first eight characters.
        final String amzDate = format.format(new Date());
        headers.put("X-Amz-Date", amzDate);
        try {
            headers.put("Authorization", authorization(keys, SERVICE, method.name(), url, amzDate, payload));
        } catch (GeneralSecurityException e) {
            // Wrapped so that callers see a signing failure as an IOException, like any other
            // transport failure.
            throw new IOException("Unable to sign the request: " + e.getMessage(), e);
        }
    }

    /** The Authorization header value for a request signing the host and x-amz-date headers. */
    static String authorization(final AwsKeys keys, final String service, final String method, final URL url,
                                final String amzDate, final byte[] payload) throws GeneralSecurityException {
        // A missing port (-1) or the scheme's default leaves the port out: https on 443 gives
        // "example.com", while on 8443 it gives "example.com:8443".
        final boolean defaultPort = url.getPort() == -1 || url.getPort() == url.getDefaultPort();
        final String host = url.getHost() + (defaultPort ? "" : ":" + url.getPort());
        // An empty path is signed as "/".
        final String path = url.getPath().isEmpty() ? "/" : url.getPath();
        String query = "";
        if (url.getQuery() != null) {
            // Parameters are sorted as whole "name=value" strings, as they appear in the URL and
            // without re-encoding: "b=2&a=1" becomes "a=1&b=2".
            final String[] parameters = url.getQuery().split("&");
            Arrays.sort(parameters);
            query = String.join("&", parameters);
        }
        // Only these two headers are signed, and this list must match the header lines written
        // into the canonical request.
        final String signedHeaders = "host;x-amz-date";
        // The header block ends with a blank line, followed by the signed-header list and the
        // payload hash, so payload must be exactly the bytes that are sent.
        final String canonicalRequest = method + "\n" + path + "\n" + query + "\n" + "host:" + host + "\n"
                + "x-amz-date:" + amzDate + "\n\n" + signedHeaders + "\n" + hex(sha256(payload));
        final String date = amzDate.substring(0, 8);
        final String scope = date + "/" + keys.region + "/" + service + "/aws4_request";
        final String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonicalRequest.getBytes(UTF8)));
        // The signing key is derived through four chained HMACs: the secret prefixed with "AWS4"
        // over the date, then the region, the service and "aws4_request".
        byte[] key = hmac(("AWS4" + keys.secretKey).getBytes(UTF8), date);
        key = hmac(key, keys.region);
        key = hmac(key, service);
        key = hmac(key, "aws4_request");
        return ALGORITHM + " Credential=" + keys.accessKey + "/" + scope + ", SignedHeaders=" + signedHeaders
                + ", Signature=" + hex(hmac(key, stringToSign));
    }

    private static byte[] sha256(final byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] hmac(final byte[] key, final String data) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(UTF8));
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder text = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            // The high nibble is written before the low one, and & 0xf discards sign extension, so
            // byte -1 gives "ff"; Character.forDigit yields lowercase letters.
            text.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return text.toString();
    }
}
