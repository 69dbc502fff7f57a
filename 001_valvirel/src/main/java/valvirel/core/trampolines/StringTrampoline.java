package valvirel.core.trampolines;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

import valvirel.core.hook.InvokeHookFor;

public abstract class StringTrampoline extends BootstrapTrampoline {

    private static final String NULL_STRING = "null".intern();
    /**
     * Set by the first subclass constructor only; later instances do not replace it.
     */
    private static StringTrampoline impl;

    protected StringTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * Gives subclasses read access to the registered instance, which may differ from this when
     * more than one subclass instance was constructed.
     */
    protected final StringTrampoline getImpl() {
        return impl;
    }

    protected abstract CharSequence subSequenceImpl(String thiz, int start, int end);
    protected abstract String substringImpl(String thiz, int start);
    protected abstract String substringImpl(String thiz, int start, int end);
    protected abstract String concatImpl(String thiz, String string);
    protected abstract String replaceImpl(String thiz, char oldChar, char newChar);
    protected abstract String replaceImpl(String thiz, CharSequence target, CharSequence replacement);
    protected abstract String repeatImpl(String thiz, int count);
    protected abstract String[] splitImpl(String thiz, String regex, int limit);
    protected abstract String[] splitImpl(String thiz, String regex);
    protected abstract String translateEscapesImpl(String thiz);
    protected abstract String trimImpl(String thiz);
    protected abstract String internImpl(String thiz);
    protected abstract String toLowerCaseImpl(String thiz);
    protected abstract String toUpperCaseImpl(String thiz);
    protected abstract String toLowerCaseImpl(String thiz, Locale locale);
    protected abstract String toUpperCaseImpl(String thiz, Locale locale);
    protected abstract char[] toCharArrayImpl(String thiz);
    /**
     * Called after a String.getBytes conversion with the source string and the freshly produced
     * array, which is already filled when it arrives.
     */
    protected abstract void propagateTaintToBytes(String thiz, byte[] bytes);
    protected abstract void getCharsImpl(String thiz, int srcBegin, int srcEnd, char dst[], int dstBegin);
    protected abstract void getBytesImpl(String thiz, int srcBegin, int srcEnd, byte[] dst, int dstBegin);
    protected abstract String valueOfImpl(char[] value, int offset, int count);

    /*
     * String.valueOf(Object)
     */
    @InvokeHookFor(method = "java/lang/String.valueOf(Ljava/lang/Object;)Ljava/lang/String;")
    public static String valueOf(Object obj) {
        // Non-null objects go through TaintTrampoline.toString. Null yields the interned "null"
        // constant, which is the same text String.valueOf(Object) produces for null.
        if (obj != null) {
            return TaintTrampoline.toString(obj);
        }

        return NULL_STRING;
    }

    /*
     * String.replace(CharSequence, CharSequence)
     */
    @InvokeHookFor(method = "java/lang/String.replace(Ljava/lang/CharSequence;Ljava/lang/CharSequence;)Ljava/lang/String;")
    public static String replace_CharSequence(String thiz, CharSequence target, CharSequence replacement) {
        return impl.replaceImpl(thiz, target, replacement);
    }

    /*
     * String.subSequence(int, int)
     */
    @InvokeHookFor(method = "java/lang/String.subSequence(II)Ljava/lang/CharSequence;")
    public static CharSequence subSequence(String thiz, int start, int end) {
        return impl.subSequenceImpl(thiz, start, end);
    }

    /*
     * String.substring(int)
     */
    @InvokeHookFor(method = "java/lang/String.substring(I)Ljava/lang/String;")
    public static String substring(String thiz, int start) {
        return impl.substringImpl(thiz, start);
    }

    /*
     * String.substring(int, int)
     */
    @InvokeHookFor(method = "java/lang/String.substring(II)Ljava/lang/String;")
    public static String substring(String thiz, int start, int end) {
        return impl.substringImpl(thiz, start, end);
    }

    /*
     * String.concat(String)
     */
    @InvokeHookFor(method = "java/lang/String.concat(Ljava/lang/String;)Ljava/lang/String;")
    public static String concat(String thiz, String string) {
        return impl.concatImpl(thiz, string);
    }

    /*
     * String.replace(char, char)
     */
    @InvokeHookFor(method = "java/lang/String.replace(CC)Ljava/lang/String;")
    public static String replace(String thiz, char oldChar, char newChar) {
        // An empty receiver is returned as the same instance without calling impl. A null receiver
        // throws NullPointerException here from length().
        if (thiz.length() == 0) {
            return thiz;
        }

        return impl.replaceImpl(thiz, oldChar, newChar);
    }

    /*
     * String.repeat(int)
     */
    @InvokeHookFor(method = "java/lang/String.repeat(I)Ljava/lang/String;")
    public static String repeat(String thiz, int count) {
        // Uses the same empty-receiver shortcut as replace(char, char), so "".repeat(3) returns
        // the same empty instance without reaching repeatImpl.
        if (thiz.length() == 0) {
            return thiz;
        }

        return impl.repeatImpl(thiz, count);
    }

    /*
     * String.split(String, int)
     */
    @InvokeHookFor(method = "java/lang/String.split(Ljava/lang/String;I)[Ljava/lang/String;")
    public static String[] split(String thiz, String regex, int limit) {
        return impl.splitImpl(thiz, regex, limit);
    }

    /*
     * String.split(String)
     */
    @InvokeHookFor(method = "java/lang/String.split(Ljava/lang/String;)[Ljava/lang/String;")
    public static String[] split(String thiz, String regex) {
        return impl.splitImpl(thiz, regex);
    }

    /*
     * String.translateEscapes()
     */
    @InvokeHookFor(method = "java/lang/String.translateEscapes()Ljava/lang/String;")
    public static String translateEscapes(String thiz) {
        return impl.translateEscapesImpl(thiz);
    }

    /*
     * String.trim()
     */
    @InvokeHookFor(method = "java/lang/String.trim()Ljava/lang/String;")
    public static String trim(String thiz) {
        return impl.trimImpl(thiz);
    }

    /*
     * String.intern()
     */
    @InvokeHookFor(method = "java/lang/String.intern()Ljava/lang/String;")
    public static String intern(String thiz) {
        return impl.internImpl(thiz);
    }

    /*
     * String.toLowerCase()
     */
    @InvokeHookFor(method = "java/lang/String.toLowerCase()Ljava/lang/String;")
    public static String toLowerCase(String thiz) {
        return impl.toLowerCaseImpl(thiz);
    }

    /*
     * String.toUpperCase()
     */
    @InvokeHookFor(method = "java/lang/String.toUpperCase()Ljava/lang/String;")
    public static String toUpperCase(String thiz) {
        return impl.toUpperCaseImpl(thiz);
    }

    /*
     * String.toLowerCase(Locale)
     */
    @InvokeHookFor(method = "java/lang/String.toLowerCase(Ljava/util/Locale;)Ljava/lang/String;")
    public static String toLowerCase(String thiz, Locale locale) {
        return impl.toLowerCaseImpl(thiz, locale);
    }

    /*
     * String.toUpperCase(Locale)
     */
    @InvokeHookFor(method = "java/lang/String.toUpperCase(Ljava/util/Locale;)Ljava/lang/String;")
    public static String toUpperCase(String thiz, Locale locale) {
        return impl.toUpperCaseImpl(thiz, locale);
    }

    /*
     * String.toCharArray()
     */
    @InvokeHookFor(method = "java/lang/String.toCharArray()[C")
    public static char[] toCharArray(String thiz) {
        // nullCheck runs before impl, so a null receiver is rejected before toCharArrayImpl sees
        // it.
        nullCheck(thiz);
        return impl.toCharArrayImpl(thiz);
    }

    /*
     * String.getBytes()
     */
    @InvokeHookFor(method = "java/lang/String.getBytes()[B")
    public static byte[] getBytes(String thiz) {
        // The conversion runs first so that the array exists before taint is copied onto it. If
        // the conversion throws, impl is never called.
        final byte[] result = thiz.getBytes();
        impl.propagateTaintToBytes(thiz, result);
        return result;
    }

    /*
     * String.getBytes(String)
     */
    @InvokeHookFor(method = "java/lang/String.getBytes(Ljava/lang/String;)[B")
    public static byte[] getBytes(String thiz, String charsetName) throws UnsupportedEncodingException {
        // An UnsupportedEncodingException from an unknown charset name propagates before
        // propagateTaintToBytes runs.
        final byte[] result = thiz.getBytes(charsetName);
        impl.propagateTaintToBytes(thiz, result);
        return result;
    }

    /*
     * String.getBytes(Charset)
     */
    @InvokeHookFor(method = "java/lang/String.getBytes(Ljava/nio/charset/Charset;)[B")
    public static byte[] getBytes(String thiz, Charset charset) {
        final byte[] result = thiz.getBytes(charset);
        impl.propagateTaintToBytes(thiz, result);
        return result;
    }

    /*
     * String.getBytes(int, int, byte[], int)
     */
    @InvokeHookFor(method = "java/lang/String.getBytes(II[BI)V")
    public static void getBytes(String thiz, int srcBegin, int srcEnd, byte dst[], int dstBegin) {
        // The real copy into dst happens first, with the JDK's own range checks. getBytesImpl then
        // receives the identical ranges: for example, srcBegin 2, srcEnd 5 and dstBegin 0 fill
        // dst[0..2], and the impl sees those same values.
        thiz.getBytes(srcBegin, srcEnd, dst, dstBegin);
        impl.getBytesImpl(thiz, srcBegin, srcEnd, dst, dstBegin);
    }

    /*
     * String.getChars(int, int, char[], int)
     */
    @InvokeHookFor(method = "java/lang/String.getChars(II[CI)V")
    public static void getChars(String thiz, int srcBegin, int srcEnd, char dst[], int dstBegin) {
        // The copy runs first, then getCharsImpl with the same ranges; if getChars throws for a
        // bad range, getCharsImpl is never reached.
        thiz.getChars(srcBegin, srcEnd, dst, dstBegin);
        impl.getCharsImpl(thiz, srcBegin, srcEnd, dst, dstBegin);
    }

    /*
     * String.valueOf(char[], int, int)
     */
    @InvokeHookFor(method = "java/lang/String.valueOf([CII)Ljava/lang/String;")
    public static String valueOf(char[] data, int offset, int count) {
        // valueOf(char[]) and both copyValueOf hooks all end here, so valueOfImpl is the single
        // place where these char array conversions are handled.
        return impl.valueOfImpl(data, offset, count);
    }

    /*
     * String.valueOf(char[])
     */
    @InvokeHookFor(method = "java/lang/String.valueOf([C)Ljava/lang/String;")
    public static String valueOf(char[] data) {
        // Expands to the whole array, so a 5-element array becomes valueOf(data, 0, 5). A null
        // array throws NullPointerException on data.length.
        return valueOf(data, 0, data.length);
    }

    /*
     * String.copyValueOf(char[])
     */
    @InvokeHookFor(method = "java/lang/String.copyValueOf([C)Ljava/lang/String;")
    public static String copyValueOf(char[] data) {
        // Routed through the hooked valueOf rather than String.copyValueOf, so it gets the same
        // impl handling.
        return valueOf(data);
    }

    /*
     * String.copyValueOf(char[] data, int offset, int count)
     */
    @InvokeHookFor(method = "java/lang/String.copyValueOf([CII)Ljava/lang/String;")
    public static String copyValueOf(char[] data, int offset, int count) {
        return valueOf(data, offset, count);
    }
}
