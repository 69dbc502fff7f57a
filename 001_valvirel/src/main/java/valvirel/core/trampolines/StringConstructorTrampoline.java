/*
 * Routes constructor-style initialization of String, StringBuilder and StringBuffer targets to a
 * single subclass instance, after filtering out inputs that need no work. Each public static init
 * overload takes the object under construction as thiz plus the constructor's arguments. It
 * returns at once on a null source and otherwise calls the matching protected initImpl on the
 * shared impl. For StringBuilder and StringBuffer targets, and for char and byte array sources,
 * the call also requires TaintTrampoline.isNotTainted to report false; the String-target overloads
 * with string-like sources skip that check. The CharSequence overloads pick a typed overload by
 * the source's runtime class.
 */
package valvirel.core.trampolines;

import java.nio.charset.Charset;

public abstract class StringConstructorTrampoline extends BootstrapTrampoline {

    /**
     * Internal JVM form of this class name, e.g.
     * "valvirel/core/trampolines/StringConstructorTrampoline", the same slash style the method
     * descriptors use.
     */
    public static final String SLASH_NAME = StringConstructorTrampoline.class.getName().replace('.', '/');
    /**
     * Shared by every static init and set only by the first subclass constructor, never replaced
     * afterwards. A subclass must therefore be constructed before any init call reaches impl, or
     * that call fails with NullPointerException.
     */
    private static StringConstructorTrampoline impl;

    /**
     * Only the first instance registers itself; constructing a second subclass instance leaves
     * impl pointing at the first one.
     */
    protected StringConstructorTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * Each initImpl mirrors one constructor signature, with thiz being the object being built; the
     * static init overloads call these only after their filters pass.
     */
    protected abstract void initImpl(String thiz, String string);
    protected abstract void initImpl(String thiz, StringBuilder sb);
    protected abstract void initImpl(String thiz, StringBuffer sb);

    protected abstract void initImpl(StringBuilder thiz, String string);
    protected abstract void initImpl(StringBuilder thiz, StringBuilder sb);
    protected abstract void initImpl(StringBuilder thiz, StringBuffer sb);

    protected abstract void initImpl(StringBuffer thiz, String string);
    protected abstract void initImpl(StringBuffer thiz, StringBuilder sb);
    protected abstract void initImpl(StringBuffer thiz, StringBuffer sb);

    protected abstract void initImpl(String thiz, char[] chars);
    protected abstract void initImpl(String thiz, char[] chars, int from, int count);

    protected abstract void initImpl(String thiz, byte[] bytes);
    protected abstract void initImpl(String thiz, byte[] bytes, byte n);
    protected abstract void initImpl(String thiz, byte[] bytes, int n);
    protected abstract void initImpl(String thiz, byte[] bytes, int from, int count);
    protected abstract void initImpl(String thiz, byte[] bytes, int n, int from, int count);
    protected abstract void initImpl(String thiz, byte[] bytes, String charsetName);
    protected abstract void initImpl(String thiz, byte[] bytes, Charset charset);
    protected abstract void initImpl(String thiz, byte[] bytes, int from, int count, String charsetName);
    protected abstract void initImpl(String thiz, byte[] bytes, int from, int count, Charset charset);

    /**
     * An empty source is skipped as well as a null one, so init(s, "") returns without calling
     * impl. Unlike the builder-target overloads, no taint check is made here.
     */
    public static void init(String thiz, String string) {
        if ((string == null)  || (string.length() == 0)) {
            return;
        }

        impl.initImpl(thiz, string);
    }

    /**
     * Only null is filtered here; the builder's taint state is not consulted before initImpl is
     * called.
     */
    public static void init(String thiz, StringBuilder sb) {
        if (sb == null) {
            return;
        }

        impl.initImpl(thiz, sb);
    }

    public static void init(String thiz, StringBuffer sb) {
        if (sb == null) {
            return;
        }

        impl.initImpl(thiz, sb);
    }

    /**
     * StringBuilder and StringBuffer targets forward only sources that are non-null and for which
     * TaintTrampoline.isNotTainted returns false.
     */
    public static void init(StringBuilder thiz, String string) {
        if ((string == null)  || TaintTrampoline.isNotTainted(string)) {
            return;
        }

        impl.initImpl(thiz, string);
    }

    public static void init(StringBuilder thiz, StringBuilder sb) {
        if ((sb == null)  || TaintTrampoline.isNotTainted(sb)) {
            return;
        }

        impl.initImpl(thiz, sb);
    }

    public static void init(StringBuilder thiz, StringBuffer sb) {
        if ((sb == null)  || TaintTrampoline.isNotTainted(sb)) {
            return;
        }

        impl.initImpl(thiz, sb);
    }

    /**
     * Dispatches on the exact runtime class, compared by identity with TaintTrampoline's class
     * constants. A CharSequence of any other class falls through every branch and nothing happens.
     * The typed overload that is chosen then applies its own null and taint filters.
     */
    public static void init(StringBuilder thiz, CharSequence cs) {
        if (cs == null) {
            return;
        }

        final Class<?> csClass = cs.getClass();

        if (TaintTrampoline.STRING_CLASS == csClass) {
            init(thiz, (String) cs);
        } else if (TaintTrampoline.STRING_BUILDER_CLASS == csClass) {
            init(thiz, (StringBuilder) cs);
        } else if (TaintTrampoline.STRING_BUFFER_CLASS == csClass) {
            init(thiz, (StringBuffer) cs);
        }
    }

    public static void init(StringBuffer thiz, String string) {
        if ((string == null)  || TaintTrampoline.isNotTainted(string)) {
            return;
        }

        impl.initImpl(thiz, string);
    }

    public static void init(StringBuffer thiz, StringBuilder sb) {
        if ((sb == null)  || TaintTrampoline.isNotTainted(sb)) {
            return;
        }

        impl.initImpl(thiz, sb);
    }

    public static void init(StringBuffer thiz, StringBuffer sb) {
        if ((sb == null)  || TaintTrampoline.isNotTainted(sb)) {
            return;
        }

        impl.initImpl(thiz, sb);
    }

    /**
     * Uses the same exact-class dispatch as the StringBuilder variant, ending in the
     * StringBuffer-target overloads.
     */
    public static void init(StringBuffer thiz, CharSequence cs) {
        if (cs == null) {
            return;
        }

        final Class<?> csClass = cs.getClass();

        if (TaintTrampoline.STRING_CLASS == csClass) {
            init(thiz, (String) cs);
        } else if (TaintTrampoline.STRING_BUILDER_CLASS == csClass) {
            init(thiz, (StringBuilder) cs);
        } else if (TaintTrampoline.STRING_BUFFER_CLASS == csClass) {
            init(thiz, (StringBuffer) cs);
        }
    }

    /**
     * For array sources, null returns first so isNotTainted is never given null; impl then runs
     * only when the array is not reported untainted.
     */
    public static void init(String thiz, char[] chars) {
        if (chars == null) {
            return;
        }

        if (!TaintTrampoline.isNotTainted(chars)) {
            impl.initImpl(thiz, chars);
        }
    }

    /**
     * from and count are forwarded unchanged, with no range check at this level.
     */
    public static void init(String thiz, char[] chars, int from, int count) {
        if (chars == null) {
            return;
        }

        if (!TaintTrampoline.isNotTainted(chars)) {
            impl.initImpl(thiz, chars, from, count);
        }
    }

    /**
     * Each byte-array overload below shares this null-then-taint filter and differs only in the
     * extra arguments it forwards: n, a from/count range, or a charset given by name or as a
     * Charset.
     */
    public static void init(String thiz, byte[] bytes) {
        if (bytes == null) {
            return;
        }

        if (!TaintTrampoline.isNotTainted(bytes)) {
            impl.initImpl(thiz, bytes);
        }
    }

    /**
     * n is forwarded unchanged to the initImpl with the matching byte or int parameter.
     */
    public static void init(String thiz, byte[] bytes, byte n) {
        if (bytes == null) {
            return;
        }

        if (!TaintTrampoline.isNotTainted(bytes)) {
            impl.initImpl(thiz, bytes, n);
        }
    }

    public static void init(String thiz, byte[] bytes, int n) {
        if (bytes == null) {
            return;
        }

        if (!TaintTrampoline.isNotTainted(bytes)) {
            impl.initImpl(thiz, bytes, n);
        }
    }

    public static void init(String thiz, byte[] bytes, int from, int count) {
        if (bytes == null) {
            return;
        }

        if (!TaintTrampoline.isNotTainted(bytes)) {
            impl.initImpl(thiz, bytes, from, count);
        }
    }

    public static void init(String thiz, byte[] bytes, int n, int from, int count) {
        if (bytes == null) {
            return;
        }

        if (!TaintTrampoline.isNotTainted(bytes)) {
            impl.initImpl(thiz, bytes, n, from, count);
        }
    }

    /**
     * The charset name is not resolved here; it reaches initImpl exactly as given, even if
     * unknown.
     */
    public static void init(String thiz, byte[] bytes, String charsetName) {
        if (bytes == null) {
            return;
        }

        if (!TaintTrampoline.isNotTainted(bytes)) {
            impl.initImpl(thiz, bytes, charsetName);
        }
    }

    public static void init(String thiz, byte[] bytes, Charset charset) {
        if (bytes == null) {
            return;
        }

        if (!TaintTrampoline.isNotTainted(bytes)) {
            impl.initImpl(thiz, bytes, charset);
        }
    }

    public static void init(String thiz, byte[] bytes, int from, int count, String charsetName) {
        if (bytes == null) {
            return;
        }

        if (!TaintTrampoline.isNotTainted(bytes)) {
            impl.initImpl(thiz, bytes, from, count, charsetName);
        }
    }

    public static void init(String thiz, byte[] bytes, int from, int count, Charset charset) {
        if (bytes == null) {
            return;
        }

        if (!TaintTrampoline.isNotTainted(bytes)) {
            impl.initImpl(thiz, bytes, from, count, charset);
        }
    }
}
