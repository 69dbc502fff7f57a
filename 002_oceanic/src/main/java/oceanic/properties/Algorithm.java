package oceanic.properties;

/** The password-based encryption algorithm of encrypted settings, named as in the JCE. */
public final class Algorithm {

    public static final Algorithm DEFAULT = new Algorithm("PBEWithMD5AndDES");

    private final String name;

    private Algorithm(final String name) {
        this.name = name;
    }

    /** The named algorithm, or DEFAULT when the name is null or blank. */
    public static Algorithm fromName(final String name) {
        return name == null || name.trim().isEmpty() ? DEFAULT : new Algorithm(name.trim());
    }

    public String getName() {
        return name;
    }

    /** AES based PBE algorithms need a random initialisation vector; the DES ones do not. */
    boolean needsIv() {
        return name.toUpperCase().contains("AES");
    }
}
