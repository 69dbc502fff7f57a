package valvirel.core.tainting;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.StringBuilderTrampoline;

/**
 * A special implementation of StringBuilderTrampoline that tests a tainted implementation by
 * applying the same transformation to a copy of the input as the tainted implementation (the primary
 * part of the testing is done by TaintDebugger). This serves to ensure that the shadow parameter
 * does not alter the behavior of the function.
 *
 */
public final class TestStringBuilderTrampolineImpl extends StringBuilderTrampoline {

    /**
     * The implementation being tested
     */
    StringBuilderTrampolineImpl taintImpl;

    /**
     * Only one instance may act as the testing trampoline. If the base class's getImpl() does not
     * return this new object, the mismatch is reported as a BuiltInSelfTest.TAINTING failure.
     */
    public TestStringBuilderTrampolineImpl() {
        if (getImpl() != this) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }

        // Logged under the BUILT_IN_SELF_TEST debug option, so the log shows that every
        // StringBuilder call now runs through this checking layer.
        ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "tainted java.lang.StringBuilder testing is enabled");
    }

    /**
     * Sets the implementation that all trampoline methods forward to. Until this is called,
     * taintImpl is null. Any forwarded call then throws NullPointerException inside its try block
     * and goes down the failure path like any other tainted-side exception.
     */
    public final void test(StringBuilderTrampolineImpl taintImpl) {
        // The target may be set only once. A second call is reported as a self-test failure
        // instead of silently swapping the implementation under test.
        if (this.taintImpl != null) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }
        this.taintImpl = taintImpl;
    }

    /**
     * Gives an untainted twin of self for the stock StringBuilder operation, so the reference run
     * never changes the caller's buffer. A null input stays null.
     */
    private static StringBuilder copy(StringBuilder builder) {
        if (builder == null) {
            return null;
        } else {
            // The CharSequence constructor copies the current characters into a new buffer. Later
            // changes to either builder do not affect the other.
            return new StringBuilder(builder);
        }
    }

    @Override
    protected StringBuilder append_StringImpl(StringBuilder self, String str) {
        // Forward first; the stock operation runs only if the tainted one throws. No result
        // comparison is done here, so equality for these methods is left to TaintDebugger.
        try {
            return taintImpl.append_StringImpl(self, str);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(str);
            // This is reached only if the stock operation on the copy completed normally. If the
            // plain StringBuilder also throws (for example an index out of range), that exception
            // propagates as is, as it would without tainting. Only failures unique to the tainted
            // path are reported through testFailed.
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder append_StringBuilderImpl(StringBuilder self, StringBuilder sb) {
        try {
            return taintImpl.append_StringBuilderImpl(self, sb);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(sb);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder self, StringBuffer str) {
        try {
            return taintImpl.append_StringBufferImpl(self, str);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(str);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder self, CharSequence s) {
        try {
            return taintImpl.append_CharSequenceImpl(self, s);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(s);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder self, CharSequence s, int start, int end) {
        try {
            return taintImpl.append_CharSequenceImpl(self, s, start, end);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(s, start, end);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    public StringBuilder append_StringImpl(StringBuilder self, String str, int start, int end) {
        try {
            return taintImpl.append_StringImpl(self, str, start, end);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(str, start, end);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    public StringBuilder append_StringBuilderImpl(StringBuilder self, StringBuilder other, int start, int end) {
        try {
            return taintImpl.append_StringBuilderImpl(self, other, start, end);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(other, start, end);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder self, StringBuffer sb, int start, int end) {
        // The reference result must be computed before taintImpl runs, because taintImpl changes
        // self in place. Copying afterwards would compare the tainted result with itself. An
        // exception from the stock call propagates before the tainted code runs and is not
        // wrapped.
        StringBuilder result = copy(self).append(sb, start, end);

        try {
            StringBuilder taintResult = taintImpl.append_StringBufferImpl(self, sb, start, end);
            // testEquals is inside the try, so a mismatch it throws is also passed through
            // testFailed, like an exception from the tainted call.
            TaintDebugger.testEquals(result, taintResult);
            return taintResult;
        } catch (Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder self, char[] str) {
        try {
            return taintImpl.append_charArrayImpl(self, str);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(str);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder self, char[] str, int offset, int len) {
        try {
            return taintImpl.append_charArrayImpl(self, str, offset, len);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(str, offset, len);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder append_booleanImpl(StringBuilder self, boolean b) {
        try {
            return taintImpl.append_booleanImpl(self, b);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(b);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder append_charImpl(StringBuilder self, char c) {
        try {
            return taintImpl.append_charImpl(self, c);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(c);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder append_intImpl(StringBuilder self, int i) {
        try {
            return taintImpl.append_intImpl(self, i);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(i);
            throw TaintDebugger.testFailed(e);
        }
    }


    @Override
    protected StringBuilder append_longImpl(StringBuilder self, long lng) {
        try {
            return taintImpl.append_longImpl(self, lng);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(lng);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder append_floatImpl(StringBuilder self, float f) {
        try {
            return taintImpl.append_floatImpl(self, f);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(f);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder append_doubleImpl(StringBuilder self, double d) {
        try {
            return taintImpl.append_doubleImpl(self, d);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).append(d);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder appendCodePointImpl(StringBuilder self, int codePoint) {
        try {
            return taintImpl.appendCodePointImpl(self, codePoint);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).appendCodePoint(codePoint);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder deleteImpl(StringBuilder self, int start, int end) {
        try {
            return taintImpl.deleteImpl(self, start, end);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).delete(start, end);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder deleteCharAtImpl(StringBuilder self, int index) {
        try {
            return taintImpl.deleteCharAtImpl(self, index);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).deleteCharAt(index);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder replace_StringImpl(StringBuilder self, int start, int end, String str) {
        try {
            return taintImpl.replace_StringImpl(self, start, end, str);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).replace(start, end, str);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder self, int index, char[] str, int offset, int len) {
        try {
            return taintImpl.insert_charArrayImpl(self, index, str, offset, len);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).insert(index, str, offset, len);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder self, int offset, String str) {
        try {
            return taintImpl.insert_StringImpl(self, offset, str);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).insert(offset, str);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder self, int offset, char[] str) {
        try {
            return taintImpl.insert_charArrayImpl(self, offset, str);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).insert(offset, str);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder self, int offset, CharSequence s) {
        try {
            return taintImpl.insert_CharSequenceImpl(self, offset, s);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).insert(offset, s);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder self, int offset, StringBuilder sb) {
        // Same order as the ranged StringBuffer append. The copy is taken and changed before self
        // is handed to taintImpl.
        StringBuilder result = copy(self).insert(offset, sb);

        try {
            StringBuilder taintResult = taintImpl.insert_StringBuilderImpl(self, offset, sb);
            TaintDebugger.testEquals(result, taintResult);
            return taintResult;
        } catch (Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder self, int offset, StringBuffer sb) {
        // Reference insert on a copy, made before taintImpl can change self.
        StringBuilder result = copy(self).insert(offset, sb);

        try {
            StringBuilder taintResult = taintImpl.insert_StringBufferImpl(self, offset, sb);
            TaintDebugger.testEquals(result, taintResult);
            return taintResult;
        } catch (Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder self, int offset, CharSequence s, int start, int end) {
        try {
            return taintImpl.insert_CharSequenceImpl(self, offset, s, start, end);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).insert(offset, s, start, end);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder self, int offset, String str, int start, int end) {
        // Reference insert on a copy, made before taintImpl can change self. Bad offset or range
        // values fail here, before the tainted code runs.
        StringBuilder result = copy(self).insert(offset, str, start, end);

        try {
            StringBuilder taintResult = taintImpl.insert_StringImpl(self, offset, str, start, end);
            TaintDebugger.testEquals(result, taintResult);
            return taintResult;
        } catch (Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder self, int index, StringBuilder sb, int start, int end) {
        // Reference insert on a copy, made before taintImpl can change self.
        StringBuilder result = copy(self).insert(index, sb, start, end);

        try {
            StringBuilder taintResult = taintImpl.insert_StringBuilderImpl(self, index, sb, start, end);
            TaintDebugger.testEquals(result, taintResult);
            return taintResult;
        } catch (Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder self, int index, StringBuffer sb, int start, int end) {
        // Reference insert on a copy, made before taintImpl can change self.
        StringBuilder result = copy(self).insert(index, sb, start, end);

        try {
            StringBuilder taintResult = taintImpl.insert_StringBufferImpl(self, index, sb, start, end);
            TaintDebugger.testEquals(result, taintResult);
            return taintResult;
        } catch (Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_booleanImpl(StringBuilder self, int offset, boolean b) {
        try {
            return taintImpl.insert_booleanImpl(self, offset, b);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).insert(offset, b);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_charImpl(StringBuilder self, int offset, char c) {
        try {
            return taintImpl.insert_charImpl(self, offset, c);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).insert(offset, c);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_intImpl(StringBuilder self, int offset, int i) {
        try {
            return taintImpl.insert_intImpl(self, offset, i);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).insert(offset, i);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_longImpl(StringBuilder self, int offset, long l) {
        try {
            return taintImpl.insert_longImpl(self, offset, l);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).insert(offset, l);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_floatImpl(StringBuilder self, int offset, float f) {
        try {
            return taintImpl.insert_floatImpl(self, offset, f);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).insert(offset, f);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder insert_doubleImpl(StringBuilder self, int offset, double d) {
        try {
            return taintImpl.insert_doubleImpl(self, offset, d);
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).insert(offset, d);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder repeatImpl(StringBuilder self, CharSequence cs, int count) {
        // The reference repeat goes through the handle held by StringBuilderTrampolineImpl, not a
        // direct call. It is applied to a copy, so self is unchanged until taintImpl runs.
        StringBuilder result = StringBuilderTrampolineImpl.stringBuilderRepeat.invoke(copy(self), cs, count);

        try {
            StringBuilder taintResult = taintImpl.repeatImpl(self, cs, count);
            TaintDebugger.testEquals(result, taintResult);
            return taintResult;
        } catch (Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder repeatImpl(StringBuilder self, char c, int count) {
        // Same as the CharSequence repeat, for a single char.
        StringBuilder result = StringBuilderTrampolineImpl.stringBuilderRepeatC.invoke(copy(self), c, count);

        try {
            StringBuilder taintResult = taintImpl.repeatImpl(self, c, count);
            TaintDebugger.testEquals(result, taintResult);
            return taintResult;
        } catch (Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder repeatImpl(StringBuilder self, int codePoint, int count) {
        // Same as the CharSequence repeat, for a code point given as an int.
        StringBuilder result = StringBuilderTrampolineImpl.stringBuilderRepeatI.invoke(copy(self), codePoint, count);

        try {
            StringBuilder taintResult = taintImpl.repeatImpl(self, codePoint, count);
            TaintDebugger.testEquals(result, taintResult);
            return taintResult;
        } catch (Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuilder reverseImpl(StringBuilder self) {
        // The reversal is taken on a copy first, because the tainted reverse works on self in
        // place.
        StringBuilder reverse = copy(self).reverse();

        try {
            // self is reassigned to the tainted result. If testEquals then fails, the replay in
            // the catch block works on that result, not on the original contents.
            self = taintImpl.reverseImpl(self);
            TaintDebugger.testEquals(reverse, self);
            return self;
        } catch (Throwable e) {
            // test result doesn't matter, just use copy() as a pass-through in this case
            copy(self).reverse();
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    public String toStringImpl(StringBuilder self) {
        try {
            return taintImpl.toStringImpl(self);
        } catch (Throwable e) {
            // Read-only operations are replayed too. An exception the stock toString would also
            // raise then surfaces unchanged instead of being reported as a test failure.
            copy(self).toString();
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected String substringImpl(StringBuilder self, int start, int end) {
        try {
            return taintImpl.substringImpl(self, start, end);
        } catch (Throwable e) {
            // Bounds that the stock substring rejects throw from this replay, so only tainted-only
            // failures reach testFailed.
            copy(self).substring(start, end);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected CharSequence subSequenceImpl(StringBuilder self, int start, int end) {
        try {
            return taintImpl.subSequenceImpl(self, start, end);
        } catch (Throwable e) {
            // Bounds that the stock subSequence rejects throw from this replay, so only
            // tainted-only failures reach testFailed.
            copy(self).subSequence(start, end);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected String substringImpl(StringBuilder self, int start) {
        try {
            return taintImpl.substringImpl(self, start);
        } catch (Throwable e) {
            // A start that the stock substring rejects throws from this replay, so only
            // tainted-only failures reach testFailed.
            copy(self).substring(start);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected void setCharAtImpl(StringBuilder self, int index, char ch) {
        try {
            taintImpl.setCharAtImpl(self, index, ch);
        } catch (Throwable e) {
            // For void mutators the replay changes only the copy. self keeps whatever state
            // taintImpl left it in before throwing.
            copy(self).setCharAt(index, ch);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected void setLengthImpl(StringBuilder self, int newLength) {
        try {
            taintImpl.setLengthImpl(self, newLength);
        } catch (Throwable e) {
            // A negative newLength makes the stock setLength throw here, so that case surfaces as
            // the ordinary exception.
            copy(self).setLength(newLength);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected void trimToSizeImpl(StringBuilder self) {
        try {
            taintImpl.trimToSizeImpl(self);
        } catch (Throwable e) {
            // Replayed for symmetry with the other mutators. The copy is thrown away, so self's
            // capacity is not touched.
            copy(self).trimToSize();
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected void getCharsImpl(StringBuilder self, int start, int end, char[] dest, int offset) {
        try {
            taintImpl.getCharsImpl(self, start, end, dest, offset);
        } catch (Throwable e) {
            // Only self is copied. The replay still writes characters into the caller's dest
            // array, so dest may be changed even though a failure is then reported.
            copy(self).getChars(start, end, dest, offset);
            throw TaintDebugger.testFailed(e);
        }
    }
}
