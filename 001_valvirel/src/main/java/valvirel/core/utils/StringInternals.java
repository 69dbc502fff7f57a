package valvirel.core.utils;

import java.nio.ByteOrder;

/**
 * Direct access to the backing array of StringBuilder and StringBuffer (their common superclass
 * AbstractStringBuilder): a char[] up to Java 8, otherwise a byte[] holding Latin-1 (one byte a
 * char) or UTF-16 (two bytes a char, in the platform's byte order) as its coder says.
 */
public final class StringInternals {

    private static final Class<?> ABSTRACT_STRING_BUILDER = StringBuilder.class.getSuperclass();

    /**
     * True when the backing array is a char[].
     */
    public static final boolean CHAR_CODED_STRING =
            ReflectionUtils.getDeclaringField(ABSTRACT_STRING_BUILDER, "value").getType() == char[].class;

    public static final long STRING_BUILDER_VALUE_OFFSET = UnsafeUtils.getFieldOffsetOrFail(ABSTRACT_STRING_BUILDER, "value");
    public static final long STRING_BUILDER_COUNT_OFFSET = UnsafeUtils.getFieldOffsetOrFail(ABSTRACT_STRING_BUILDER, "count");
    /**
     * Meaningless when CHAR_CODED_STRING.
     */
    public static final long STRING_BUILDER_CODER_OFFSET = CHAR_CODED_STRING ? UnsafeUtils.INVALID_FIELD_OFFSET
            : UnsafeUtils.getFieldOffsetOrFail(ABSTRACT_STRING_BUILDER, "coder");

    // The fields are inherited, so a StringBuffer has them at the same offsets.
    public static final long STRING_BUFFER_VALUE_OFFSET = STRING_BUILDER_VALUE_OFFSET;
    public static final long STRING_BUFFER_COUNT_OFFSET = STRING_BUILDER_COUNT_OFFSET;
    public static final long STRING_BUFFER_CODER_OFFSET = STRING_BUILDER_CODER_OFFSET;

    private static final byte LATIN1 = 0;
    private static final int HI_BYTE_SHIFT = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 8 : 0;
    private static final int LO_BYTE_SHIFT = 8 - HI_BYTE_SHIFT;

    private StringInternals() {
    }

    public static boolean isLatin1Coded(StringBuilder builder) {
        return UnsafeUtils.getByte(builder, STRING_BUILDER_CODER_OFFSET) == LATIN1;
    }

    public static boolean isLatin1Coded(StringBuffer buffer) {
        return UnsafeUtils.getByte(buffer, STRING_BUFFER_CODER_OFFSET) == LATIN1;
    }

    public static int getCount(StringBuilder builder) {
        return UnsafeUtils.getInt(builder, STRING_BUILDER_COUNT_OFFSET);
    }

    public static int getCount(StringBuffer buffer) {
        return UnsafeUtils.getInt(buffer, STRING_BUFFER_COUNT_OFFSET);
    }

    public static byte[] getByteValue(StringBuilder builder) {
        return (byte[]) UnsafeUtils.getObject(builder, STRING_BUILDER_VALUE_OFFSET);
    }

    public static byte[] getByteValue(StringBuffer buffer) {
        return (byte[]) UnsafeUtils.getObject(buffer, STRING_BUFFER_VALUE_OFFSET);
    }

    public static char[] getCharValue(StringBuilder builder) {
        return (char[]) UnsafeUtils.getObject(builder, STRING_BUILDER_VALUE_OFFSET);
    }

    public static char[] getCharValue(StringBuffer buffer) {
        return (char[]) UnsafeUtils.getObject(buffer, STRING_BUFFER_VALUE_OFFSET);
    }

    public static char getUtf16Char(byte[] value, int index) {
        index <<= 1;
        return (char) (((value[index++] & 0xff) << HI_BYTE_SHIFT) | ((value[index] & 0xff) << LO_BYTE_SHIFT));
    }

    public static void putUtf16Char(byte[] value, int index, char c) {
        index <<= 1;
        value[index++] = (byte) (c >> HI_BYTE_SHIFT);
        value[index] = (byte) (c >> LO_BYTE_SHIFT);
    }

    public static char getLatin1Char(byte[] value, int index) {
        return (char) (value[index] & 0xff);
    }

    public static void putLatin1Char(byte[] value, int index, char c) {
        value[index] = (byte) c;
    }
}
