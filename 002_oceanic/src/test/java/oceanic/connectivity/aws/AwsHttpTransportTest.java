/*
 * Checks that AwsHttpTransport.authorization yields the exact SigV4 Authorization header for fixed
 * keys, region, service, URL, timestamp and body.
 */
package oceanic.connectivity.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;

import org.junit.jupiter.api.Test;

class AwsHttpTransportTest {

    /** The "get-vanilla" case of AWS's published Signature Version 4 test suite. */
    @Test
    void signsLikeTheAwsSignatureV4TestSuite() throws Exception {
        final AwsKeys keys = new AwsKeys("AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", "us-east-1");
        // The timestamp is passed in, not read from the clock, which keeps the signature fixed;
        // the empty body is still hashed into it.
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, "
                        + "SignedHeaders=host;x-amz-date, Signature=5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31",
                AwsHttpTransport.authorization(keys, "service", "GET", new URL("https://example.amazonaws.com/"),
                        "20150830T123600Z", new byte[0]));
    }
}
