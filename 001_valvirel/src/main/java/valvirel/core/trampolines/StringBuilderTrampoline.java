/*
 * Bootstrap-side dispatcher for instrumented StringBuilder calls: each public static hook is
 * marked with InvokeHookFor, takes the builder as its first argument and forwards to an abstract
 * Impl method on the shared instance in impl. Subclasses supply the Impl methods and register
 * simply by being constructed, so an instance must exist before any hook runs. Object arguments
 * become Strings through StringTrampoline.valueOf, and CharSequence arguments are routed by their
 * exact class. The Appendable hooks reuse the StringBuilder ones, and getChars performs the real
 * copy before telling the implementation.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.hook.InvokeHookFor;

/**
 * Redirects StringBuilder calls to one registered implementation. Each public static hook takes the
 * builder as its first argument and returns what the hooked method returns. Unlike
 * StringBufferTrampoline no lock is taken: a StringBuilder is not shared between threads.
 */
public abstract class StringBuilderTrampoline extends BootstrapTrampoline {
    /**
     * Written once, by the first constructor call, and read by every hook with no null check; a
     * hook that runs before any subclass instance exists throws NullPointerException.
     */
    private static StringBuilderTrampoline impl;

    /**
     * Only the first subclass instance becomes the shared impl; every hook calls through it.
     */
    protected StringBuilderTrampoline() {
        // Later instances leave impl unchanged, so constructing a second subclass never reroutes
        // the hooks.
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * Returns the shared instance, which may be a different object from this one.
     */
    protected final StringBuilderTrampoline getImpl() {
        // Subclass code can reach the registered implementation through this, even from an
        // instance that was not the one registered.
        return impl;
    }

    /**
     * Each Impl method matches one hook, with the builder first and then the hooked method's own
     * parameters; overloads are picked by parameter types, so adding a hook means adding its Impl
     * here and in every subclass.
     */
    protected abstract StringBuilder append_StringImpl(StringBuilder sb, String str);
    protected abstract StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder sb1);
    protected abstract StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer sb1);
    protected abstract StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence s);
    protected abstract StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence s, int start, int end);
    protected abstract StringBuilder append_StringImpl(StringBuilder sb, String str, int start, int end);
    protected abstract StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder sb1, int start, int end);
    protected abstract StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer sb1, int start, int end);
    protected abstract StringBuilder append_charArrayImpl(StringBuilder sb, char[] str);
    protected abstract StringBuilder append_charArrayImpl(StringBuilder sb, char[] str, int offset, int len);
    protected abstract StringBuilder append_booleanImpl(StringBuilder sb, boolean b);
    protected abstract StringBuilder append_charImpl(StringBuilder sb, char c);
    protected abstract StringBuilder append_intImpl(StringBuilder sb, int i);
    protected abstract StringBuilder append_longImpl(StringBuilder sb, long l);
    protected abstract StringBuilder append_floatImpl(StringBuilder sb, float f);
    protected abstract StringBuilder append_doubleImpl(StringBuilder sb, double d);
    protected abstract StringBuilder appendCodePointImpl(StringBuilder sb, int codePoint);
    protected abstract StringBuilder deleteImpl(StringBuilder sb, int start, int end);
    protected abstract StringBuilder deleteCharAtImpl(StringBuilder sb, int index);
    protected abstract StringBuilder replace_StringImpl(StringBuilder sb, int start, int end, String str);
    protected abstract StringBuilder insert_charArrayImpl(StringBuilder sb, int index, char[] str, int offset, int len);
    protected abstract StringBuilder insert_StringImpl(StringBuilder sb, int offset, String str);
    protected abstract StringBuilder insert_charArrayImpl(StringBuilder sb, int offset, char[] str);
    protected abstract StringBuilder insert_CharSequenceImpl(StringBuilder sb, int dstOffset, CharSequence s);
    protected abstract StringBuilder insert_StringBuilderImpl(StringBuilder sb, int dstOffset, StringBuilder sb1);
    protected abstract StringBuilder insert_StringBufferImpl(StringBuilder sb, int dstOffset, StringBuffer sb1);
    protected abstract StringBuilder insert_CharSequenceImpl(StringBuilder sb, int dstOffset, CharSequence s, int start, int end);
    protected abstract StringBuilder insert_StringImpl(StringBuilder sb, int dstOffset, String str, int start, int end);
    protected abstract StringBuilder insert_StringBuilderImpl(StringBuilder sb, int dstOffset, StringBuilder sb1, int start, int end);
    protected abstract StringBuilder insert_StringBufferImpl(StringBuilder sb, int dstOffset, StringBuffer sb1, int start, int end);
    protected abstract StringBuilder insert_booleanImpl(StringBuilder sb, int offset, boolean b);
    protected abstract StringBuilder insert_charImpl(StringBuilder sb, int offset, char c);
    protected abstract StringBuilder insert_intImpl(StringBuilder sb, int offset, int i);
    protected abstract StringBuilder insert_longImpl(StringBuilder sb, int offset, long l);
    protected abstract StringBuilder insert_floatImpl(StringBuilder sb, int offset, float f);
    protected abstract StringBuilder insert_doubleImpl(StringBuilder sb, int offset, double d);
    protected abstract StringBuilder repeatImpl(StringBuilder sb, CharSequence cs, int count);
    protected abstract StringBuilder repeatImpl(StringBuilder sb, char c, int count);
    protected abstract StringBuilder repeatImpl(StringBuilder sb, int codePoint, int count);
    protected abstract StringBuilder reverseImpl(StringBuilder sb);
    protected abstract String toStringImpl(StringBuilder sb);
    protected abstract String substringImpl(StringBuilder sb, int start, int end);
    protected abstract CharSequence subSequenceImpl(StringBuilder sb, int start, int end);
    protected abstract String substringImpl(StringBuilder sb, int start);
    protected abstract void setCharAtImpl(StringBuilder sb, int index, char ch);
    protected abstract void setLengthImpl(StringBuilder sb, int newLength);
    protected abstract void trimToSizeImpl(StringBuilder sb);
    protected abstract void getCharsImpl(StringBuilder sb, int srcBegin, int srcEnd, char[] dst, int dstBegin);

    /**
     * The annotation's method string is the JVM name and descriptor of the StringBuilder method
     * this hook stands for; its receiver becomes the sb parameter.
     */
    @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/Object;)Ljava/lang/StringBuilder;")
    public static StringBuilder append_Object(StringBuilder sb, Object obj) {
        // The object is turned into text first, so appending it ends in append_StringImpl.
        return append_String(sb, StringTrampoline.valueOf(obj));
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/String;)Ljava/lang/StringBuilder;")
    public static StringBuilder append_String(StringBuilder sb, String str) {
        // str is passed on even when null; what gets appended for null is left to
        // append_StringImpl.
        return impl.append_StringImpl(sb, str);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/StringBuffer;)Ljava/lang/StringBuilder;")
    public static StringBuilder append_StringBuffer(StringBuilder sb, StringBuffer sb1) {
        // A StringBuffer argument has its own Impl, so the implementation receives the buffer
        // itself rather than a converted copy.
        return impl.append_StringBufferImpl(sb, sb1);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;)Ljava/lang/StringBuilder;")
    public static StringBuilder append_CharSequence(StringBuilder sb, CharSequence s) {
        // The implementation drops the taint of a plain CharSequence, so the classes that carry
        // taint go to their own implementations. They are final, so the exact class is compared.
        final Class<?> sClass = (s == null) ? null : s.getClass();
        // A null s yields a null sClass, which matches none of the three classes and falls through
        // to append_CharSequenceImpl.
        if (sClass == TaintTrampoline.STRING_CLASS) {
            return impl.append_StringImpl(sb, (String) s);
        } else if (sClass == TaintTrampoline.STRING_BUILDER_CLASS) {
            return impl.append_StringBuilderImpl(sb, (StringBuilder) s);
        } else if (sClass == TaintTrampoline.STRING_BUFFER_CLASS) {
            return impl.append_StringBufferImpl(sb, (StringBuffer) s);
        }
        return impl.append_CharSequenceImpl(sb, s);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;II)Ljava/lang/StringBuilder;")
    public static StringBuilder append_CharSequence(StringBuilder sb, CharSequence s, int start, int end) {
        // Same routing as the one-argument form; start and end are forwarded unchanged, so each
        // target receives the same index range into s.
        final Class<?> sClass = (s == null) ? null : s.getClass();
        if (sClass == TaintTrampoline.STRING_CLASS) {
            return impl.append_StringImpl(sb, (String) s, start, end);
        } else if (sClass == TaintTrampoline.STRING_BUILDER_CLASS) {
            return impl.append_StringBuilderImpl(sb, (StringBuilder) s, start, end);
        } else if (sClass == TaintTrampoline.STRING_BUFFER_CLASS) {
            return impl.append_StringBufferImpl(sb, (StringBuffer) s, start, end);
        }
        return impl.append_CharSequenceImpl(sb, s, start, end);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append([C)Ljava/lang/StringBuilder;")
    public static StringBuilder append_charArray(StringBuilder sb, char[] str) {
        // The whole array is forwarded; the bounded overload below takes offset and len into the
        // array.
        return impl.append_charArrayImpl(sb, str);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append([CII)Ljava/lang/StringBuilder;")
    public static StringBuilder append_charArray(StringBuilder sb, char[] str, int offset, int len) {
        return impl.append_charArrayImpl(sb, str, offset, len);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append(Z)Ljava/lang/StringBuilder;")
    public static StringBuilder append_boolean(StringBuilder sb, boolean b) {
        // Each primitive overload has its own Impl, so the implementation receives the raw value
        // rather than a String made from it.
        return impl.append_booleanImpl(sb, b);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append(C)Ljava/lang/StringBuilder;")
    public static StringBuilder append_char(StringBuilder sb, char c) {
        return impl.append_charImpl(sb, c);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append(I)Ljava/lang/StringBuilder;")
    public static StringBuilder append_int(StringBuilder sb, int i) {
        return impl.append_intImpl(sb, i);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append(J)Ljava/lang/StringBuilder;")
    public static StringBuilder append_long(StringBuilder sb, long l) {
        return impl.append_longImpl(sb, l);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append(F)Ljava/lang/StringBuilder;")
    public static StringBuilder append_float(StringBuilder sb, float f) {
        return impl.append_floatImpl(sb, f);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append(D)Ljava/lang/StringBuilder;")
    public static StringBuilder append_double(StringBuilder sb, double d) {
        return impl.append_doubleImpl(sb, d);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.appendCodePoint(I)Ljava/lang/StringBuilder;")
    public static StringBuilder appendCodePoint(StringBuilder sb, int codePoint) {
        // A supplementary code point adds two chars to the builder, so the implementation must
        // handle one or two chars per call.
        return impl.appendCodePointImpl(sb, codePoint);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.delete(II)Ljava/lang/StringBuilder;")
    public static StringBuilder delete(StringBuilder sb, int start, int end) {
        // start is inclusive and end exclusive, as in StringBuilder.delete; no bounds are checked
        // here.
        return impl.deleteImpl(sb, start, end);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.deleteCharAt(I)Ljava/lang/StringBuilder;")
    public static StringBuilder deleteCharAt(StringBuilder sb, int index) {
        return impl.deleteCharAtImpl(sb, index);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.replace(IILjava/lang/String;)Ljava/lang/StringBuilder;")
    public static StringBuilder replace_String(StringBuilder sb, int start, int end, String str) {
        // The range start to end is swapped for str in one call, so the implementation sees
        // removal and insertion together.
        return impl.replace_StringImpl(sb, start, end, str);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.insert(I[CII)Ljava/lang/StringBuilder;")
    public static StringBuilder insert_charArray(StringBuilder sb, int index, char[] str, int offset, int len) {
        // index is the insertion point in sb, while offset and len pick the part of str to insert.
        return impl.insert_charArrayImpl(sb, index, str, offset, len);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/Object;)Ljava/lang/StringBuilder;")
    public static StringBuilder insert_Object(StringBuilder sb, int offset, Object obj) {
        // As with append_Object, the value is turned into a String first and then handled by the
        // String insert hook.
        return insert_String(sb, offset, StringTrampoline.valueOf(obj));
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/String;)Ljava/lang/StringBuilder;")
    public static StringBuilder insert_String(StringBuilder sb, int offset, String str) {
        return impl.insert_StringImpl(sb, offset, str);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.insert(I[C)Ljava/lang/StringBuilder;")
    public static StringBuilder insert_charArray(StringBuilder sb, int offset, char[] str) {
        return impl.insert_charArrayImpl(sb, offset, str);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/CharSequence;)Ljava/lang/StringBuilder;")
    public static StringBuilder insert_CharSequence(StringBuilder sb, int dstOffset, CharSequence s) {
        // Routed by exact class like append_CharSequence; a null s goes to
        // insert_CharSequenceImpl.
        final Class<?> sClass = (s == null) ? null : s.getClass();
        if (sClass == TaintTrampoline.STRING_CLASS) {
            return impl.insert_StringImpl(sb, dstOffset, (String) s);
        } else if (sClass == TaintTrampoline.STRING_BUILDER_CLASS) {
            return impl.insert_StringBuilderImpl(sb, dstOffset, (StringBuilder) s);
        } else if (sClass == TaintTrampoline.STRING_BUFFER_CLASS) {
            return impl.insert_StringBufferImpl(sb, dstOffset, (StringBuffer) s);
        }
        return impl.insert_CharSequenceImpl(sb, dstOffset, s);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/CharSequence;II)Ljava/lang/StringBuilder;")
    public static StringBuilder insert_CharSequence(StringBuilder sb, int dstOffset, CharSequence s, int start, int end) {
        // start and end index into s, while dstOffset is the insertion point in sb; all three are
        // forwarded unchanged.
        final Class<?> sClass = (s == null) ? null : s.getClass();
        if (sClass == TaintTrampoline.STRING_CLASS) {
            return impl.insert_StringImpl(sb, dstOffset, (String) s, start, end);
        } else if (sClass == TaintTrampoline.STRING_BUILDER_CLASS) {
            return impl.insert_StringBuilderImpl(sb, dstOffset, (StringBuilder) s, start, end);
        } else if (sClass == TaintTrampoline.STRING_BUFFER_CLASS) {
            return impl.insert_StringBufferImpl(sb, dstOffset, (StringBuffer) s, start, end);
        }
        return impl.insert_CharSequenceImpl(sb, dstOffset, s, start, end);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.insert(IZ)Ljava/lang/StringBuilder;")
    public static StringBuilder insert_boolean(StringBuilder sb, int offset, boolean b) {
        // Primitive inserts, like primitive appends, each reach their own Impl with the raw value
        // and the offset.
        return impl.insert_booleanImpl(sb, offset, b);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.insert(IC)Ljava/lang/StringBuilder;")
    public static StringBuilder insert_char(StringBuilder sb, int offset, char c) {
        return impl.insert_charImpl(sb, offset, c);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.insert(II)Ljava/lang/StringBuilder;")
    public static StringBuilder insert_int(StringBuilder sb, int offset, int i) {
        return impl.insert_intImpl(sb, offset, i);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.insert(IJ)Ljava/lang/StringBuilder;")
    public static StringBuilder insert_long(StringBuilder sb, int offset, long l) {
        return impl.insert_longImpl(sb, offset, l);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.insert(IF)Ljava/lang/StringBuilder;")
    public static StringBuilder insert_float(StringBuilder sb, int offset, float f) {
        return impl.insert_floatImpl(sb, offset, f);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.insert(ID)Ljava/lang/StringBuilder;")
    public static StringBuilder insert_double(StringBuilder sb, int offset, double d) {
        return impl.insert_doubleImpl(sb, offset, d);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.repeat(Ljava/lang/CharSequence;I)Ljava/lang/StringBuilder;")
    public static StringBuilder repeat(StringBuilder sb, CharSequence cs, int count) {
        // The descriptors (CI) and (II) get separate hooks, repeatC and repeatI, which reach the
        // char and int overloads of repeatImpl by their static parameter types.
        return impl.repeatImpl(sb, cs, count);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.repeat(CI)Ljava/lang/StringBuilder;")
    public static StringBuilder repeatC(StringBuilder sb, char c, int count) {
        return impl.repeatImpl(sb, c, count);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.repeat(II)Ljava/lang/StringBuilder;")
    public static StringBuilder repeatI(StringBuilder sb, int codePoint, int count) {
        return impl.repeatImpl(sb, codePoint, count);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.reverse()Ljava/lang/StringBuilder;")
    public static StringBuilder reverse(StringBuilder sb) {
        // The builder is reversed by reverseImpl alone; this hook adds nothing before or after.
        return impl.reverseImpl(sb);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.toString()Ljava/lang/String;")
    public static String toString(StringBuilder sb) {
        // The returned String is the one toStringImpl builds, so any taint it carries comes from
        // the implementation.
        return impl.toStringImpl(sb);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.substring(II)Ljava/lang/String;")
    public static String substring(StringBuilder sb, int start, int end) {
        // substring and subSequence each have their own Impl, so a CharSequence request is not
        // turned into a String call here.
        return impl.substringImpl(sb, start, end);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.subSequence(II)Ljava/lang/CharSequence;")
    public static CharSequence subSequence(StringBuilder sb, int start, int end) {
        return impl.subSequenceImpl(sb, start, end);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.substring(I)Ljava/lang/String;")
    public static String substring(StringBuilder sb, int start) {
        return impl.substringImpl(sb, start);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.setCharAt(IC)V")
    public static void setCharAt(StringBuilder sb, int index, char ch) {
        // The void hooks return nothing; setCharAtImpl must both change sb and update whatever it
        // tracks for that index.
        impl.setCharAtImpl(sb, index, ch);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.setLength(I)V")
    public static void setLength(StringBuilder sb, int newLength) {
        // newLength may shrink or grow the builder; both cases are left to setLengthImpl.
        impl.setLengthImpl(sb, newLength);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.trimToSize()V")
    public static void trimToSize(StringBuilder sb) {
        impl.trimToSizeImpl(sb);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append(C)Ljava/lang/Appendable;")
    public static Appendable Appendable_append_char(StringBuilder appendable, char c) throws IOException {
        // These descriptors return Appendable and match calls made through StringBuilder's
        // Appendable methods; they reuse the StringBuilder hooks, so both routes dispatch the same
        // way. The IOException clause matches Appendable and is never thrown here.
        return append_char(appendable, c);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
    public static Appendable Appendable_append_CharSequence(StringBuilder appendable, CharSequence s, int start, int end) throws IOException {
        return append_CharSequence(appendable, s, start, end);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
    public static Appendable Appendable_append_CharSequence(StringBuilder appendable, CharSequence s) throws IOException {
        return append_CharSequence(appendable, s);
    }

    @InvokeHookFor(method = "java/lang/StringBuilder.getChars(II[CI)V")
    public static void getChars(StringBuilder sb, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        // The real copy runs first, so bad bounds throw before getCharsImpl is called.
        sb.getChars(srcBegin, srcEnd, dst, dstBegin);
        // getCharsImpl is called after dst already holds the copied chars, so it sees the finished
        // copy at dstBegin.
        impl.getCharsImpl(sb, srcBegin, srcEnd, dst, dstBegin);
    }
}
