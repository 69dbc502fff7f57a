package valvirel.core.tainting;

import valvirel.core.utils.UnsafeUtils;

/**
 * Grows a StringBuilder's or StringBuffer's backing array, before a change, to hold the
 * characters the change adds, so that taint kept per capacity slot can be sized with the builder.
 * Each overload takes the value the change adds (null values add "null") and the target.
 */
public abstract class EnsureCapacityCaller {

    private static final int NULL_LENGTH = 4;

    final long valueOffset;
    final long countOffset;

    EnsureCapacityCaller(long valueOffset, long countOffset) {
        this.valueOffset = valueOffset;
        this.countOffset = countOffset;
    }

    /**
     * @return how many characters the target's backing array holds
     */
    abstract int capacity(CharSequence target);

    public final void ensureCapacity(CharSequence target, int appendedLength) {
        final int needed = UnsafeUtils.getInt(target, countOffset) + appendedLength;
        if (appendedLength > 0 && needed > capacity(target)) {
            if (target instanceof StringBuilder) {
                ((StringBuilder) target).ensureCapacity(needed);
            } else {
                ((StringBuffer) target).ensureCapacity(needed);
            }
        }
    }

    public final void ensureCapacity(String value, CharSequence target) {
        ensureCapacity(target, value == null ? NULL_LENGTH : value.length());
    }

    public final void ensureCapacity(StringBuffer value, CharSequence target) {
        ensureCapacity(target, value == null ? NULL_LENGTH : value.length());
    }

    public final void ensureCapacity(StringBuilder value, CharSequence target) {
        ensureCapacity(target, value == null ? NULL_LENGTH : value.length());
    }

    public final void ensureCapacity(CharSequence value, CharSequence target) {
        ensureCapacity(target, value == null ? NULL_LENGTH : value.length());
    }

    public final void ensureCapacity(char[] value, CharSequence target) {
        ensureCapacity(target, value == null ? NULL_LENGTH : value.length);
    }

    public final void ensureCapacity(boolean value, CharSequence target) {
        ensureCapacity(target, value ? 4 : 5);
    }

    public final void ensureCapacity(char value, CharSequence target) {
        ensureCapacity(target, 1);
    }

    public final void ensureCapacity(int value, CharSequence target) {
        ensureCapacity(target, Integer.toString(value).length());
    }

    public final void ensureCapacity(long value, CharSequence target) {
        ensureCapacity(target, Long.toString(value).length());
    }

    public final void ensureCapacity(float value, CharSequence target) {
        ensureCapacity(target, Float.toString(value).length());
    }

    public final void ensureCapacity(double value, CharSequence target) {
        ensureCapacity(target, Double.toString(value).length());
    }

    /**
     * The characters start to end (exclusive) of the value are added.
     */
    public final void ensureCapacity(CharSequence value, int start, int end, CharSequence target) {
        ensureCapacity(target, end - start);
    }

    /**
     * len characters of the array are added.
     */
    public final void ensureCapacity(char[] value, int offset, int len, CharSequence target) {
        ensureCapacity(target, len);
    }
}
