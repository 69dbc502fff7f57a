package oceanic;

/**
 * The ARMR rule models and language versions (major, minor pairs read from core.jar's
 * ARMR-Versions) this agent understands; either may be null when unknown.
 */
public final class ArmrInfo {

    /** The ARMR rule models the core applies. */
    public static final String[] ALL_ARMR_RULE_TYPES = {"patch", "marshal"};

    private final String[] models;
    private final int[][] versions;

    private ArmrInfo(final String[] models, final int[][] versions) {
        this.models = models;
        this.versions = versions;
    }

    public static ArmrInfo make(final String[] models, final int[][] versions) {
        return new ArmrInfo(models, versions);
    }

    public String[] getModels() {
        return models;
    }

    public int[][] getVersions() {
        return versions;
    }
}
