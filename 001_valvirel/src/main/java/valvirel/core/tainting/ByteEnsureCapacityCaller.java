package valvirel.core.tainting;

import valvirel.core.utils.UnsafeUtils;

/**
 * For builders backed by a byte[] and a coder (compact strings): a UTF-16 coded array holds two
 * bytes a character.
 */
public final class ByteEnsureCapacityCaller extends EnsureCapacityCaller {

    private final long coderOffset;

    public ByteEnsureCapacityCaller(long valueOffset, long countOffset, long coderOffset) {
        super(valueOffset, countOffset);
        this.coderOffset = coderOffset;
    }

    @Override
    int capacity(CharSequence target) {
        return ((byte[]) UnsafeUtils.getObject(target, valueOffset)).length >> UnsafeUtils.getByte(target, coderOffset);
    }
}
