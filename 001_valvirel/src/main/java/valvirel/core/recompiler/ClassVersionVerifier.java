package valvirel.core.recompiler;

import valvirel.core.env.JREInfo;

/**
 * The class-file versions the recompiler rewrites: those the host JVM runs (45 up to its own), and
 * above the minimum the options give.
 */
public final class ClassVersionVerifier {

    private final int minMajorVersion;
    private final int maxMajorVersion;

    public ClassVersionVerifier(JREInfo host, int minMajorVersion) {
        this.minMajorVersion = Math.max(45, minMajorVersion);
        this.maxMajorVersion = host.getMajorClassVersion();
    }

    public boolean isSupported(int majorVersion) {
        return majorVersion >= minMajorVersion && majorVersion <= maxMajorVersion;
    }
}
