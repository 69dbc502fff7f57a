package oceanic.connectivity.aws;

/** The Web Portal's AWS access key, secret key and region (us-east-1 when not given). */
public class AwsKeys {

    private static final String DEFAULT_REGION = "us-east-1";

    final String accessKey;
    final String secretKey;
    final String region;

    public AwsKeys(final String accessKey, final String secretKey, final String region) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.region = region == null || region.trim().isEmpty() ? DEFAULT_REGION : region.trim();
    }
}
