package valvirel.core.tainting;

/**
 * What the active taint store can do.
 */
public final class TaintCapabilities {

    private static final TaintCapabilities NONE = new TaintCapabilities(false, false);

    private final boolean canTaintPrimitiveArrays;
    private final boolean usesCapacityExpansion;

    TaintCapabilities(boolean canTaintPrimitiveArrays, boolean usesCapacityExpansion) {
        this.canTaintPrimitiveArrays = canTaintPrimitiveArrays;
        this.usesCapacityExpansion = usesCapacityExpansion;
    }

    /**
     * Shared by stores that track nothing.
     */
    public static TaintCapabilities none() {
        return NONE;
    }

    /**
     * True when byte[] and char[] can carry taint.
     */
    public boolean canTaintPrimitiveArrays() {
        return canTaintPrimitiveArrays;
    }

    /**
     * True when builders must have their capacity grown before a change, so that taint sized to
     * their capacity stays aligned with it.
     */
    public boolean usesCapacityExpansion() {
        return usesCapacityExpansion;
    }
}
