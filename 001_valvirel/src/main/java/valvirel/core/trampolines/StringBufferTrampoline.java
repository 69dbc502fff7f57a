/*
 * Static entry points, one per StringBuffer method named in each InvokeHookFor descriptor, that
 * forward the call to the single subclass instance held in impl, passing the buffer as the first
 * argument. The first subclass to be constructed becomes that instance, so one must exist before
 * any of these static methods run, or dereferencing impl throws NullPointerException. Most
 * forwarders hold the buffer's monitor while the implementation runs. The Object and Appendable
 * variants reuse other forwarders here instead of calling impl directly.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.hook.InvokeHookFor;

/**
 * Subclasses supply the abstract Impl methods, each of which receives the target buffer as its
 * first argument like the static forwarders below; whatever an Impl method returns becomes the
 * result the caller of the hooked StringBuffer method sees.
 */
public abstract class StringBufferTrampoline extends BootstrapTrampoline {
    /**
     * Shared by all static forwarders; assigned only in the constructor and never cleared, so once
     * set it keeps pointing at that first instance.
     */
    private static StringBufferTrampoline impl;
    /**
     * Only the first instance constructed is kept; a later subclass constructor sees impl already
     * set and leaves it pointing at the earlier object.
     */
    protected StringBufferTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * Gives a subclass the registered instance, which can be a different object than this when
     * more than one subclass has been constructed.
     */
    protected final StringBufferTrampoline getImpl() {
        return impl;
    }

    /**
     * Overloads below differ only by parameter types, so the static types of a forwarder's
     * arguments decide which implementation method is called.
     */
    protected abstract StringBuffer append_StringImpl(StringBuffer sb, String str);
    protected abstract StringBuffer append_StringBuilderImpl(StringBuffer sb, StringBuilder builder);
    protected abstract StringBuffer append_StringBufferImpl(StringBuffer sb, StringBuffer sb1);
    protected abstract StringBuffer append_CharSequenceImpl(StringBuffer sb, CharSequence s);
    protected abstract StringBuffer append_CharSequenceImpl(StringBuffer sb, CharSequence s, int start, int end);
    protected abstract StringBuffer append_charArrayImpl(StringBuffer sb, char[] str);
    protected abstract StringBuffer append_charArrayImpl(StringBuffer sb, char[] str, int offset, int len);
    protected abstract StringBuffer append_booleanImpl(StringBuffer sb, boolean b);
    protected abstract StringBuffer append_charImpl(StringBuffer sb, char c);
    protected abstract StringBuffer append_intImpl(StringBuffer sb, int i);
    protected abstract StringBuffer append_longImpl(StringBuffer sb, long l);
    protected abstract StringBuffer append_floatImpl(StringBuffer sb, float f);
    protected abstract StringBuffer append_doubleImpl(StringBuffer sb, double d);
    protected abstract StringBuffer appendCodePointImpl(StringBuffer sb, int codePoint);
    protected abstract StringBuffer deleteImpl(StringBuffer sb, int start, int end);
    protected abstract StringBuffer deleteCharAtImpl(StringBuffer sb, int index);
    protected abstract StringBuffer replace_StringImpl(StringBuffer sb, int start, int end, String str);
    protected abstract StringBuffer insert_charArrayImpl(StringBuffer sb, int dstOffset, char[] src, int start, int len);
    protected abstract StringBuffer insert_StringImpl(StringBuffer sb, int offset, String str);
    protected abstract StringBuffer insert_charArrayImpl(StringBuffer sb, int offset, char[] str);
    protected abstract StringBuffer insert_CharSequenceImpl(StringBuffer sb, int dstOffset, CharSequence s);
    protected abstract StringBuffer insert_CharSequenceImpl(StringBuffer sb, int dstOffset, CharSequence s, int start, int end);
    protected abstract StringBuffer insert_booleanImpl(StringBuffer sb, int offset, boolean b);
    protected abstract StringBuffer insert_charImpl(StringBuffer sb, int offset, char c);
    protected abstract StringBuffer insert_intImpl(StringBuffer sb, int offset, int i);
    protected abstract StringBuffer insert_longImpl(StringBuffer sb, int offset, long l);
    protected abstract StringBuffer insert_floatImpl(StringBuffer sb, int offset, float f);
    protected abstract StringBuffer insert_doubleImpl(StringBuffer sb, int offset, double d);
    /**
     * The three repeatImpl overloads differ only in the second parameter type (CharSequence, char,
     * int); repeatC and repeatI depend on that to reach the char and code-point versions.
     */
    protected abstract StringBuffer repeatImpl(StringBuffer sb, CharSequence cs, int count);
    protected abstract StringBuffer repeatImpl(StringBuffer sb, char c, int count);
    protected abstract StringBuffer repeatImpl(StringBuffer sb, int codePoint, int count);
    protected abstract StringBuffer reverseImpl(StringBuffer sb);
    protected abstract String toStringImpl(StringBuffer sb);
    protected abstract String substringImpl(StringBuffer sb, int start, int end);
    protected abstract CharSequence subSequenceImpl(StringBuffer sb, int start, int end);
    protected abstract String substringImpl(StringBuffer sb, int start);
    protected abstract void setCharAtImpl(StringBuffer sb, int index, char ch);
    protected abstract void setLengthImpl(StringBuffer sb, int newLength);
    protected abstract void trimToSizeImpl(StringBuffer sb);
    /**
     * Called only after the buffer's own getChars has already filled dst, so an implementation
     * sees the copied characters in place.
     */
    protected abstract void getCharsImpl(StringBuffer sb, int srcBegin, int srcEnd, char[] dst, int dstBegin);

    /**
     * The argument is turned into a String by StringTrampoline.valueOf and sent down the String
     * path, so there is no Object-taking implementation method and append_StringImpl receives the
     * converted text.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/Object;)Ljava/lang/StringBuffer;")
    public static StringBuffer append_Object(
            StringBuffer sb, Object param){
        return StringBufferTrampoline.append_String(sb, StringTrampoline.valueOf(param));
    }

    /**
     * Converts through StringTrampoline.valueOf and reuses insert_String, which takes the buffer
     * lock; the conversion itself runs before that lock is held.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/Object;)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_Object(
            StringBuffer sb, int offset, Object param) {
        return StringBufferTrampoline.insert_String(sb, offset, StringTrampoline.valueOf(param));
    }

    /**
     * Forwards without taking the buffer's monitor here, unlike the CharSequence and primitive
     * overloads; any locking for the String, StringBuilder and StringBuffer appends is up to the
     * implementation.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/String;)Ljava/lang/StringBuffer;")
    public static StringBuffer append_String(
            StringBuffer sb, String str){
        return impl.append_StringImpl(sb, str);
    }


    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/StringBuilder;)Ljava/lang/StringBuffer;")
    public static StringBuffer append_StringBuilder(
            StringBuffer sb, StringBuilder builder){
        return impl.append_StringBuilderImpl(sb, builder);
    }

    /**
     * sb and sb1 may be the same object, as in sb.append(sb); both references are passed through
     * unchanged.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/StringBuffer;)Ljava/lang/StringBuffer;")
    public static StringBuffer append_StringBuffer(
            StringBuffer sb, StringBuffer sb1){
        return impl.append_StringBufferImpl(sb, sb1);
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;)Ljava/lang/StringBuffer;")
    public static StringBuffer append_CharSequence(
            StringBuffer sb, CharSequence s){
        // Holding sb's monitor runs the implementation under the same lock StringBuffer's own
        // synchronized methods use, so it cannot interleave with them on this buffer.
        synchronized (sb) {
            return impl.append_CharSequenceImpl(sb, s);
        }
    }

    /**
     * start and end index into s, not into sb; no bounds are checked before the call.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;II)Ljava/lang/StringBuffer;")
    public static StringBuffer append_CharSequence(
            StringBuffer sb, CharSequence s, int start, int end){
        synchronized (sb) {
            return impl.append_CharSequenceImpl(sb, s, start, end);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append([C)Ljava/lang/StringBuffer;")
    public static StringBuffer append_charArray(
            StringBuffer sb, char[] str){
        synchronized (sb) {
            return impl.append_charArrayImpl(sb, str);
        }
    }

    /**
     * offset and len select a slice of str; bad values reach the implementation as given.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.append([CII)Ljava/lang/StringBuffer;")
    public static StringBuffer append_charArray(
            StringBuffer sb, char[] str, int offset, int len){
        synchronized (sb) {
            return impl.append_charArrayImpl(sb, str, offset, len);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(Z)Ljava/lang/StringBuffer;")
    public static StringBuffer append_boolean(
            StringBuffer sb, boolean b){
        synchronized (sb) {
            return impl.append_booleanImpl(sb, b);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(C)Ljava/lang/StringBuffer;")
    public static StringBuffer append_char(
            StringBuffer sb, char c){
        synchronized (sb) {
            return impl.append_charImpl(sb, c);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(I)Ljava/lang/StringBuffer;")
    public static StringBuffer append_int(
            StringBuffer sb, int i){
        synchronized (sb) {
            return impl.append_intImpl(sb, i);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(J)Ljava/lang/StringBuffer;")
    public static StringBuffer append_long(
            StringBuffer sb, long l) {
        synchronized (sb) {
            return impl.append_longImpl(sb, l);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(F)Ljava/lang/StringBuffer;")
    public static StringBuffer append_float(
            StringBuffer sb, float f) {
        synchronized (sb) {
            return impl.append_floatImpl(sb, f);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(D)Ljava/lang/StringBuffer;")
    public static StringBuffer append_double(
            StringBuffer sb, double d) {
        synchronized (sb) {
            return impl.append_doubleImpl(sb, d);
        }
    }
    /**
     * codePoint is an int and may lie outside the char range; for example 0x1F600 is appended as a
     * surrogate pair of two chars.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.appendCodePoint(I)Ljava/lang/StringBuffer;")
    public static StringBuffer appendCodePoint(
            StringBuffer sb, int codePoint){
        synchronized (sb) {
            return impl.appendCodePointImpl(sb, codePoint);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.delete(II)Ljava/lang/StringBuffer;")
    public static StringBuffer delete(
            StringBuffer sb, int start, int end){
        synchronized (sb) {
            return impl.deleteImpl(sb, start, end);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.deleteCharAt(I)Ljava/lang/StringBuffer;")
    public static StringBuffer deleteCharAt(
            StringBuffer sb, int index){
        synchronized (sb) {
            return impl.deleteCharAtImpl(sb, index);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.replace(IILjava/lang/String;)Ljava/lang/StringBuffer;")
    public static StringBuffer replace_String(
            StringBuffer sb, int start, int end, String str){
        synchronized (sb) {
            return impl.replace_StringImpl(sb, start, end, str);
        }
    }


    /**
     * Parameter order follows the descriptor I[CII: destination offset first, then the source
     * array with its start and length.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.insert(I[CII)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_charArray(
            StringBuffer sb, int dstOffset, char[] src, int start, int len){
        synchronized (sb) {
            return impl.insert_charArrayImpl(sb, dstOffset, src, start, len);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/String;)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_String(
            StringBuffer sb, int offset, String str){
        synchronized (sb) {
            return impl.insert_StringImpl(sb, offset, str);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(I[C)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_charArray(
            StringBuffer sb, int offset, char[] str){
        synchronized (sb) {
            return impl.insert_charArrayImpl(sb, offset, str);
        }
    }




    @InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/CharSequence;)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_CharSequence(
            StringBuffer sb, int dstOffset, CharSequence s){
        synchronized (sb) {
            return impl.insert_CharSequenceImpl(sb, dstOffset, s);
        }
    }


    @InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/CharSequence;II)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_CharSequence(
            StringBuffer sb, int dstOffset, CharSequence s, int start, int end){
        synchronized (sb) {
            return impl.insert_CharSequenceImpl(
                    sb, dstOffset, s, start, end
            );
        }
    }


    @InvokeHookFor(method = "java/lang/StringBuffer.insert(IZ)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_boolean(
            StringBuffer sb, int offset, boolean b){
        synchronized (sb) {
            return impl.insert_booleanImpl(sb, offset, b);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(IC)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_char(
            StringBuffer sb, int offset, char c){
        synchronized (sb) {
            return impl.insert_charImpl(sb, offset, c);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(II)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_int(
            StringBuffer sb, int offset, int i){
        synchronized (sb) {
            return impl.insert_intImpl(sb, offset, i);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(IJ)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_long(
            StringBuffer sb, int offset, long l){
        synchronized (sb) {
            return impl.insert_longImpl(sb, offset, l);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(IF)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_float(
            StringBuffer sb, int offset, float f){
        synchronized (sb) {
            return impl.insert_floatImpl(sb, offset, f);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(ID)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_double(
            StringBuffer sb, int offset, double d){
        synchronized (sb) {
            return impl.insert_doubleImpl(sb, offset, d);
        }
    }

    /**
     * count is not checked here; a negative or zero count goes to the implementation unchanged.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.repeat(Ljava/lang/CharSequence;I)Ljava/lang/StringBuffer;")
    public static StringBuffer repeat(
            StringBuffer sb, CharSequence cs, int count) {
        synchronized (sb) {
            return impl.repeatImpl(sb, cs, count);
        }
    }


    /**
     * c stays typed as char, so the call resolves to repeatImpl(StringBuffer, char, int); widening
     * it to int would select the code-point overload instead.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.repeat(CI)Ljava/lang/StringBuffer;")
    public static StringBuffer repeatC(
            StringBuffer sb, char c, int count) {
        synchronized (sb) {
            return impl.repeatImpl(sb, c, count);
        }
    }

    /**
     * codePoint is an int, so this reaches the code-point overload; 65 here and 'A' in repeatC
     * denote the same character but arrive at different implementation methods.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.repeat(II)Ljava/lang/StringBuffer;")
    public static StringBuffer repeatI(
            StringBuffer sb,int codePoint, int count) {
        synchronized (sb) {
            return impl.repeatImpl(sb, codePoint, count);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.reverse()Ljava/lang/StringBuffer;")
    public static StringBuffer reverse(
            StringBuffer sb){
        synchronized (sb) {
            return impl.reverseImpl(sb);
        }
    }

    /**
     * Forwards without locking; the returned String is whatever the implementation builds.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.toString()Ljava/lang/String;")
    public static String toString(
            StringBuffer sb) {
        return impl.toStringImpl(sb);
    }

    /**
     * Unlike the one-argument substring below, this form calls the implementation without taking
     * the buffer lock.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.substring(II)Ljava/lang/String;")
    public static String substring(
            StringBuffer sb, int start, int end) {
        return impl.substringImpl(sb, start, end);
    }

    /**
     * Shares the two-index shape with substring but maps to its own implementation method and runs
     * under the lock.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.subSequence(II)Ljava/lang/CharSequence;")
    public static CharSequence subSequence(
            StringBuffer sb, int start, int end) {
        synchronized (sb) {
            return impl.subSequenceImpl(sb, start, end);
        }
    }


    @InvokeHookFor(method = "java/lang/StringBuffer.substring(I)Ljava/lang/String;")
    public static String substring(
            StringBuffer sb, int start) {
        synchronized (sb) {
            return impl.substringImpl(sb, start);
        }
    }
    /**
     * Void hooks return nothing, so the implementation carries the whole effect on sb.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.setCharAt(IC)V")
    public static void setCharAt(
            StringBuffer sb, int index, char ch){
        synchronized (sb) {
            impl.setCharAtImpl(sb, index, ch);
        }
    }

    /**
     * newLength may shrink or grow the buffer; the value is passed through unchecked.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.setLength(I)V")
    public static void setLength(
            StringBuffer sb, int newLength){
        synchronized (sb) {
            impl.setLengthImpl(sb, newLength);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.trimToSize()V")
    public static void trimToSize(
            StringBuffer sb){
        synchronized (sb) {
            impl.trimToSizeImpl(sb);
        }
    }

    /**
     * Bridge for the Appendable-typed descriptor: it returns the same object as append_char,
     * widened to Appendable, and reuses that forwarder's locking. Nothing here throws IOException;
     * the throws clause matches Appendable.append's declared signature.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.append(C)Ljava/lang/Appendable;")
    public static Appendable Appendable_append_char(
            StringBuffer appendable, char c) throws IOException {
        return StringBufferTrampoline.append_char(appendable, c);
    }

    /**
     * Same bridging for the CharSequence forms; the synchronized block inside append_CharSequence
     * is the only lock taken.
     */
    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
    public static Appendable Appendable_append_CharSequence(
            StringBuffer appendable, CharSequence s, int start, int end) throws IOException {
        return StringBufferTrampoline.append_CharSequence(appendable, s, start, end);
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
    public static Appendable Appendable_append_CharSequence(
            StringBuffer appendable, CharSequence s ) throws IOException {
        return StringBufferTrampoline.append_CharSequence(appendable, s);
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.getChars(II[CI)V")
    public static void getChars(
            StringBuffer sb, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        synchronized (sb) {
            // The buffer's own getChars does the copy first; if it throws for bad indices, the
            // implementation is never called.
            sb.getChars(srcBegin, srcEnd, dst, dstBegin);
            // Runs under the same lock as the copy, so the buffer cannot change between the copy
            // and this call.
            impl.getCharsImpl(sb, srcBegin, srcEnd, dst, dstBegin);
        }
    }

}
