package valvirel.core.tainting;

import valvirel.core.utils.UnsafeUtils;

/**
 * For builders backed by a char[] (Java 8 and earlier).
 */
public final class CharEnsureCapacityCaller extends EnsureCapacityCaller {

    public CharEnsureCapacityCaller(long valueOffset, long countOffset) {
        super(valueOffset, countOffset);
    }

    @Override
    int capacity(CharSequence target) {
        return ((char[]) UnsafeUtils.getObject(target, valueOffset)).length;
    }
}
