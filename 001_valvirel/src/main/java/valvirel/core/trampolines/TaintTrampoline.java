package valvirel.core.trampolines;

/**
 * Fast taint checks for the other trampolines, forwarded to the one registered implementation.
 * On Java 21 and later TaintTrampolinesTransformer rewrites this class to use
 * jdk.internal.misc.Unsafe: UNSAFE is set only in the static initializer, from the call named
 * getUnsafe followed by a cast, and read only in isMaybeTainted, through getLong.
 */
public abstract class TaintTrampoline extends BootstrapTrampoline {

    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> STRING_BUILDER_CLASS = StringBuilder.class;
    public static final Class<?> STRING_BUFFER_CLASS = StringBuffer.class;

    private static final sun.misc.Unsafe UNSAFE;

    /**
     * Header bits that hold the identity hash code; an object without one was never tainted.
     */
    private static final long FAST_HASH_CODE_MASK;

    public static final boolean IS_USING_OBJECT_HEADER_TRACING;

    private static TaintTrampoline impl;

    static {
        // InitTrampoline's implementation must be built before this class is initialized.
        final InitTrampoline init = InitTrampoline.impl;
        UNSAFE = (sun.misc.Unsafe) init.getUnsafe();
        FAST_HASH_CODE_MASK = init.getFastHashCodeMask();
        IS_USING_OBJECT_HEADER_TRACING = init.isUsingObjectHeaderTracing();
    }

    protected TaintTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract boolean isNotTaintedImpl(String string);
    protected abstract boolean isNotTaintedImpl(StringBuilder sb);
    protected abstract boolean isNotTaintedImpl(StringBuffer sb);
    protected abstract boolean isNotTaintedImpl(char[] chars);
    protected abstract boolean isNotTaintedImpl(byte[] bytes);

    public static boolean isNotTainted(String string) {
        return impl.isNotTaintedImpl(string);
    }

    public static boolean isNotTainted(StringBuilder sb) {
        return impl.isNotTaintedImpl(sb);
    }

    public static boolean isNotTainted(StringBuffer sb) {
        return impl.isNotTaintedImpl(sb);
    }

    public static boolean isNotTainted(char[] chars) {
        return impl.isNotTaintedImpl(chars);
    }

    public static boolean isNotTainted(byte[] bytes) {
        return impl.isNotTaintedImpl(bytes);
    }

    /**
     * True when either object has an identity hash code in its header, so it may be tainted. Both
     * must be non-null. Without a known mask every object may be tainted.
     */
    public static boolean isMaybeTainted(Object src, Object dest) {
        return FAST_HASH_CODE_MASK == 0L
                || (UNSAFE.getLong(src, 0L) & FAST_HASH_CODE_MASK) != 0L
                || (UNSAFE.getLong(dest, 0L) & FAST_HASH_CODE_MASK) != 0L;
    }

    /**
     * obj.toString(), with builders and buffers going through their hooks so the result keeps
     * their taint.
     */
    public static String toString(Object obj) {
        final Class<?> objClass = obj.getClass();
        if (objClass == STRING_CLASS) {
            return (String) obj;
        } else if (objClass == STRING_BUILDER_CLASS) {
            return StringBuilderTrampoline.toString((StringBuilder) obj);
        } else if (objClass == STRING_BUFFER_CLASS) {
            return StringBufferTrampoline.toString((StringBuffer) obj);
        }
        return obj.toString();
    }
}
