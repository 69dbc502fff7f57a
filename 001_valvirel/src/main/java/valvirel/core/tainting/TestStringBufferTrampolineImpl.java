/*
 * Wraps a StringBufferTrampolineImpl as a self-test: every StringBuffer operation is forwarded to
 * the wrapped taint-tracking implementation, and any failure it raises is checked against plain
 * StringBuffer behaviour. On a failure, the same operation is replayed on a fresh copy of the
 * buffer. If the replay also throws, that exception escapes, so the caller sees what an ordinary
 * StringBuffer would throw. If the replay succeeds, the failure is reported through
 * TaintDebugger.testFailed. The repeat and reverse operations also compute the expected buffer
 * beforehand and compare it with the wrapped result.
 */
package valvirel.core.tainting;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.StringBufferTrampoline;

/**
 * Test trampoline implementation for java.lang.StringBuffer
 */
public final class TestStringBufferTrampolineImpl extends StringBufferTrampoline {
	/**
	 * Wrapped implementation that does the real work; it stays null until test is called, so test
	 * must run before any operation is forwarded.
	 */
	StringBufferTrampolineImpl taintImpl;
	
	/**
	 * Reports a self-test failure if the trampoline's getImpl() does not return this instance,
	 * then logs that StringBuffer tainting tests are active.
	 */
	public TestStringBufferTrampolineImpl(){
		if(this.getImpl()!=this){
			BuiltInSelfTest.TAINTING.fail("testing error");
		}
		ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "tainted java.lang.StringBuffer testing is enabled");
	}
	
	/**
	 * Installs the implementation under test; a second call is flagged as a self-test failure, but
	 * the new impl is still assigned afterwards.
	 */
	public final void test(StringBufferTrampolineImpl impl){
		if(taintImpl!=null){
			BuiltInSelfTest.TAINTING.fail("testing error");
		}
		this.taintImpl = impl;
	}
	
	/**
	 * Builds a separate StringBuffer with the same characters, so that replaying an operation
	 * never touches the caller's buffer; null passes through as null.
	 */
	private static StringBuffer copy(StringBuffer sb) {
		if (sb == null) return null;
		
		return new StringBuffer(sb);
	}

	/**
	 * Forwards to the wrapped implementation; the catch below is entered only when that call
	 * throws, including a NullPointerException when test was never called.
	 */
	@Override protected StringBuffer append_StringImpl(StringBuffer stringBuffer, String string){
		try{
			return taintImpl.append_StringImpl(stringBuffer, string);
		}
		catch(Throwable t){
			// The copy is made after the failed call, so it reflects the buffer as that call left
			// it; its result is discarded, and the replay only decides which exception the caller
			// receives. If stringBuffer is null, copy returns null and this line throws
			// NullPointerException, which escapes in place of the test failure.
			copy(stringBuffer).append(string);
			
			throw TaintDebugger.testFailed(t);
		}
	}

	@Override protected StringBuffer append_StringBuilderImpl(StringBuffer stringBuffer, StringBuilder builder){
		try{
			return taintImpl.append_StringBuilderImpl(stringBuffer, builder);
		}
		catch(Throwable t){
			copy(stringBuffer).append(builder);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer append_StringBufferImpl(StringBuffer stringBuffer1, StringBuffer stringBuffer2){
		try{
			return taintImpl.append_StringBufferImpl(stringBuffer1, stringBuffer2);
		}
		catch(Throwable t){
			copy(stringBuffer1).append(stringBuffer2);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer append_CharSequenceImpl(StringBuffer stringBuffer, CharSequence chars){
		try{
			return taintImpl.append_CharSequenceImpl(stringBuffer, chars);
		}
		catch(Throwable t){
			copy(stringBuffer).append(chars);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	/**
	 * start and end index into chars, not the buffer; for example, start 2 and end 1 makes both
	 * the wrapped call and the replay throw, so the replay's IndexOutOfBoundsException reaches the
	 * caller.
	 */
	@Override protected StringBuffer append_CharSequenceImpl(StringBuffer stringBuffer, CharSequence chars, int start, int end){
		try{
			return taintImpl.append_CharSequenceImpl(stringBuffer, chars, start, end);
		}
		catch(Throwable t){
			copy(stringBuffer).append(chars, start, end);
			
			throw TaintDebugger.testFailed(t);
		}	
	}
	@Override protected StringBuffer append_charArrayImpl(StringBuffer stringBuffer, char[] chars){
		try{
			return taintImpl.append_charArrayImpl(stringBuffer, chars);
		}
		catch(Throwable t){
			copy(stringBuffer).append(chars);
			
			throw TaintDebugger.testFailed(t);
		}	
	}
	@Override protected StringBuffer append_charArrayImpl(StringBuffer stringBuffer, char[] chars, int offset, int len){
		try{
			return taintImpl.append_charArrayImpl(stringBuffer, chars, offset, len);
		}
		catch(Throwable t){
			// For example, offset 3 and len 5 on a 4-element array fails in plain StringBuffer
			// too, so that replay exception escapes rather than a test failure.
			copy(stringBuffer).append(chars, offset, len);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer append_booleanImpl(StringBuffer stringBuffer, boolean value){
		try{
			return taintImpl.append_booleanImpl(stringBuffer, value);
		}
		catch(Throwable t){
			copy(stringBuffer).append(value);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer append_charImpl(StringBuffer stringBuffer, char value){
		try{
			return taintImpl.append_charImpl(stringBuffer, value);
		}
		catch(Throwable t){
			copy(stringBuffer).append(value);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer append_intImpl(StringBuffer stringBuffer, int value){
		try{
			return taintImpl.append_intImpl(stringBuffer, value);
		}
		catch(Throwable t){
			copy(stringBuffer).append(value);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer append_longImpl(StringBuffer stringBuffer, long value){
		try{
			return taintImpl.append_longImpl(stringBuffer, value);
		}
		catch(Throwable t){
			copy(stringBuffer).append(value);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer append_floatImpl(StringBuffer stringBuffer, float value){
		try{
			return taintImpl.append_floatImpl(stringBuffer, value);
		}
		catch(Throwable t){
			copy(stringBuffer).append(value);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer append_doubleImpl(StringBuffer stringBuffer, double value){
		try{
			return taintImpl.append_doubleImpl(stringBuffer, value);
		}
		catch(Throwable t){
			copy(stringBuffer).append(value);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	/**
	 * An invalid code point such as -1 makes the replay throw IllegalArgumentException, which then
	 * escapes just as it would from an unwrapped buffer.
	 */
	@Override protected StringBuffer appendCodePointImpl(StringBuffer stringBuffer, int codePoint){
		try{
			return taintImpl.appendCodePointImpl(stringBuffer, codePoint);
		}
		catch(Throwable t){
			copy(stringBuffer).appendCodePoint(codePoint);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer deleteImpl(StringBuffer stringBuffer, int start, int end){
		try{
			return taintImpl.deleteImpl(stringBuffer, start, end);
		}
		catch(Throwable t){
			// For a 3-character buffer, delete(5, 6) throws on the copy, so the caller gets that
			// StringIndexOutOfBoundsException; delete(1, 10) succeeds on the copy, so a throw from
			// the wrapped call is reported as a test failure.
			copy(stringBuffer).delete(start, end);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer deleteCharAtImpl(StringBuffer stringBuffer, int at){
		try{
			return taintImpl.deleteCharAtImpl(stringBuffer, at);
		}
		catch(Throwable t){
			// deleteCharAt(5) on a 3-character buffer throws on the copy as well, so the exception
			// is treated as expected behaviour and propagated unchanged.
			copy(stringBuffer).deleteCharAt(at);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer replace_StringImpl(StringBuffer stringBuffer, int start, int end, String str){
		try{
			return taintImpl.replace_StringImpl(stringBuffer, start, end, str);
		}
		catch(Throwable t){
			copy(stringBuffer).replace(start, end, str);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer insert_charArrayImpl(StringBuffer stringBuffer, int index, char[] str, int offset, int len){
		try{
			return taintImpl.insert_charArrayImpl(stringBuffer, index, str, offset, len);
		}
		catch(Throwable t){
			copy(stringBuffer).insert(index, str, offset, len);
			
			throw TaintDebugger.testFailed(t);
		}
	}

	@Override protected StringBuffer insert_StringImpl(StringBuffer stringBuffer, int index, String value){
		try{
			return taintImpl.insert_StringImpl(stringBuffer, index, value);
		}
		catch(Throwable t){
			copy(stringBuffer).insert(index, value);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer insert_charArrayImpl(StringBuffer stringBuffer, int index, char[] value){
		try{
			return taintImpl.insert_charArrayImpl(stringBuffer, index, value);
		}
		catch(Throwable t){
			copy(stringBuffer).insert(index, value);
			
			throw TaintDebugger.testFailed(t);
		}
	}

	@Override protected StringBuffer insert_CharSequenceImpl(StringBuffer stringBuffer, int index, CharSequence value){
		try{
			return taintImpl.insert_CharSequenceImpl(stringBuffer, index, value);
		}
		catch(Throwable t){
			copy(stringBuffer).insert(index, value);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer insert_CharSequenceImpl(StringBuffer stringBuffer, int index, CharSequence chars, int start, int end){
		try{
			return taintImpl.insert_CharSequenceImpl(stringBuffer, index, chars, start, end);
		}
		catch(Throwable t){
			copy(stringBuffer).insert(index, chars, start, end);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer insert_booleanImpl(StringBuffer stringBuffer, int index, boolean value){
		try{
			return taintImpl.insert_booleanImpl(stringBuffer, index, value);
		}
		catch(Throwable t){
			copy(stringBuffer).insert(index, value);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer insert_charImpl(StringBuffer stringBuffer, int index, char value){
		try{
			return taintImpl.insert_charImpl(stringBuffer, index, value);
		}
		catch(Throwable t){
			copy(stringBuffer).insert(index, value);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer insert_intImpl(StringBuffer stringBuffer, int index, int value){
		try{
			return taintImpl.insert_intImpl(stringBuffer, index, value);
		}
		catch(Throwable t){
			copy(stringBuffer).insert(index, value);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer insert_longImpl(StringBuffer stringBuffer, int index, long value){
		try{
			return taintImpl.insert_longImpl(stringBuffer, index, value);
		}
		catch(Throwable t){
			copy(stringBuffer).insert(index, value);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer insert_floatImpl(StringBuffer stringBuffer, int index, float value){
		try{
			return taintImpl.insert_floatImpl(stringBuffer, index, value);
		}
		catch(Throwable t){
			copy(stringBuffer).insert(index, value);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer insert_doubleImpl(StringBuffer stringBuffer, int index, double value){
		try{
			return taintImpl.insert_doubleImpl(stringBuffer, index, value);
		}
		catch(Throwable t){
			copy(stringBuffer).insert(index, value);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected StringBuffer repeatImpl(StringBuffer stringBuffer, CharSequence chars, int count){
		// Holding the buffer's monitor keeps other threads that synchronize on it from changing
		// the buffer between taking the copy and running the wrapped operation; the expected
		// result therefore starts from the same content.
		synchronized(stringBuffer){
			// The expected result is computed first, from a copy of the untouched buffer; if the
			// plain repeat throws here, the exception escapes before the wrapped implementation is
			// ever called.
			StringBuffer real = StringBufferTrampolineImpl.stringBufferRepeat.invoke(copy(stringBuffer), chars, count);
			
			try{
				stringBuffer = taintImpl.repeatImpl(stringBuffer, chars, count);

				// Compares the independently computed buffer with the wrapped result, so a wrong
				// result that does not throw is still caught.
				TaintDebugger.testEquals(real, stringBuffer);
				
				return stringBuffer;
			}
			catch(Throwable t){

				throw TaintDebugger.testFailed(t);
			}
		}
	}
	@Override protected StringBuffer repeatImpl(StringBuffer stringBuffer, char c, int count){
		synchronized(stringBuffer){
			// Same sequence as the CharSequence variant: compute the expected buffer from an
			// unmodified copy, run the wrapped call, then compare.
			StringBuffer real = StringBufferTrampolineImpl.stringBufferRepeatC.invoke(copy(stringBuffer), c, count);
			
			try{
				stringBuffer = taintImpl.repeatImpl(stringBuffer, c, count);

				TaintDebugger.testEquals(real, stringBuffer);
				
				return stringBuffer;
			}
			catch(Throwable t){

				throw TaintDebugger.testFailed(t);
			}
		}
	}
	@Override protected StringBuffer repeatImpl(StringBuffer stringBuffer, int codePoint, int count){
		synchronized(stringBuffer){
			// The code-point variant follows the same order, so an invalid code point or count
			// fails here, before the wrapped call.
			StringBuffer real = StringBufferTrampolineImpl.stringBufferRepeatI.invoke(copy(stringBuffer), codePoint, count);
			
			try{
				stringBuffer = taintImpl.repeatImpl(stringBuffer, codePoint, count);

				TaintDebugger.testEquals(real, stringBuffer);
				
				return stringBuffer;
			}
			catch(Throwable t){

				throw TaintDebugger.testFailed(t);
			}
		}
	}
	@Override protected StringBuffer reverseImpl(StringBuffer stringBuffer){
		synchronized(stringBuffer){
			// Reversal depends on the prior content, so the expected value is taken from a copy
			// before the wrapped call changes the buffer; for example, "ab" gives "ba" for the
			// comparison below.
			StringBuffer r = copy(stringBuffer).reverse();
			
			try{
				stringBuffer = taintImpl.reverseImpl(stringBuffer);
				TaintDebugger.testEquals(r, stringBuffer);
				
				return stringBuffer;
			}
			catch(Throwable t){
				// stringBuffer is reassigned only on a normal return, so here it is still the
				// caller's buffer, and the reversed copy is used only to see whether plain reverse
				// would throw.
				copy(stringBuffer).reverse();
				
				throw TaintDebugger.testFailed(t);
			}
		}
	}
	@Override protected String toStringImpl(StringBuffer stringBuffer){
		try{
			return taintImpl.toStringImpl(stringBuffer);
		}
		catch(Throwable t){
			// Replaying toString on the copy only shows whether plain StringBuffer can produce a
			// string; the value itself is not used.
			copy(stringBuffer).toString();
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected String substringImpl(StringBuffer stringBuffer, int start, int end){
		try{
			return taintImpl.substringImpl(stringBuffer, start, end);
		}
		catch(Throwable t){
			// A range such as start 4 and end 2 also throws on the copy, so the caller gets the
			// ordinary StringIndexOutOfBoundsException.
			copy(stringBuffer).substring(start, end);
			
			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected CharSequence subSequenceImpl(StringBuffer stringBuffer, int start, int end){
		try{
			return taintImpl.subSequenceImpl(stringBuffer, start, end);
		}
		catch(Throwable t){
			copy(stringBuffer).subSequence(start, end);

			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected String substringImpl(StringBuffer stringBuffer, int start){
		try{
			return taintImpl.substringImpl(stringBuffer, start);
		}
		catch(Throwable t){
			copy(stringBuffer).substring(start);

			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected void setCharAtImpl(StringBuffer stringBuffer, int index, char c){
		try{
			taintImpl.setCharAtImpl(stringBuffer, index, c);
		}
		catch(Throwable t){
			// An index at or past the copy's length throws here as well, so out-of-range writes
			// surface with the normal exception.
			copy(stringBuffer).setCharAt(index, c);

			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected void setLengthImpl(StringBuffer stringBuffer, int length){
		try{
			taintImpl.setLengthImpl(stringBuffer, length);
		}
		catch(Throwable t){
			// A negative length, for example -1, makes setLength on the copy throw
			// StringIndexOutOfBoundsException, which escapes instead of a test failure.
			copy(stringBuffer).setLength(length);

			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected void trimToSizeImpl(StringBuffer stringBuffer){
		try{
			taintImpl.trimToSizeImpl(stringBuffer);
		}
		catch(Throwable t){
			copy(stringBuffer).trimToSize();

			throw TaintDebugger.testFailed(t);
		}
	}
	@Override protected void getCharsImpl(StringBuffer stringBuffer, int fromIndex, int toIndex, char[] chars, int charsIndex){
		try{
			taintImpl.getCharsImpl(stringBuffer, fromIndex, toIndex, chars, charsIndex);
		}
		catch(Throwable t){
			// Only the buffer is copied, so a successful replay writes into the caller's chars
			// array.
			copy(stringBuffer).getChars(fromIndex, toIndex, chars, charsIndex);

			throw TaintDebugger.testFailed(t);
		}
		
	}
}
