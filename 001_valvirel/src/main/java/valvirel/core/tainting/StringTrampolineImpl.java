/*
 * Wraps String operations so that each result carries the per-character taint of its inputs. Each
 * override first calls the real String method, through MethodAccess for repeat and
 * translateEscapes. It then reads the source's TaintData array from the TaintingService. A copied,
 * sliced, concatenated or rebuilt array is stored on the result only when TaintDataOperations says
 * one is needed. Conversions to and from char and byte arrays act only when the service can taint
 * primitive arrays, a flag read once in the constructor. For single-character separators, split
 * cuts its pieces through the trampoline's own substring method, so each piece gets sliced taint.
 */
package valvirel.core.tainting;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.StringTrampoline;
import valvirel.core.utils.MethodAccess;

public class StringTrampolineImpl extends StringTrampoline
{
	private final TaintingService taintingService;
	private final TaintDataOperations taintDataOps;
	/**
	 * Read once at construction; when false, toCharArray, the getBytes and getChars hooks and
	 * valueOf never attach or read array taint.
	 */
	private final boolean canTaintPrimitiveArrays;

	public StringTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps)
	{
		this.taintingService = taintingService;
		this.taintDataOps = taintDataOps;
		canTaintPrimitiveArrays = taintingService.getTaintCapabilities().canTaintPrimitiveArrays();
		
		// When the installed implementation is the test variant, its test is run against this
		// instance as construction finishes.
		if (getImpl() instanceof TestStringTrampolineImpl) {
			((TestStringTrampolineImpl)getImpl()).test(this);
		}
	}

	//
	// Taint tracking implementations
	//

	@Override
	protected final String toLowerCaseImpl(String string)
	{
		String result = string.toLowerCase();
		propagateTaintForCaseChange(string, result);
		return result;
	}

	@Override
	protected final String toUpperCaseImpl(String string)
	{
		String result = string.toUpperCase();
		propagateTaintForCaseChange(string, result);
		return result;
	}

	@Override
	protected final String toLowerCaseImpl(String string, Locale locale)
	{
		String result = string.toLowerCase(locale);
		propagateTaintForCaseChange(string, result);
		return result;
	}

	@Override
	protected final String toUpperCaseImpl(String string, Locale locale)
	{
		String result = string.toUpperCase(locale);
		propagateTaintForCaseChange(string, result);
		return result;
	}

	private void propagateTaintForCaseChange(String originalString, String newString)
	{
		// Case mapping can change length, e.g. "ß".toUpperCase() gives "SS", and then the
		// per-index taint no longer lines up, so none is copied.
		if (newString.length() != originalString.length()) {  // No-op if string length changed
			return;
		}
		
		TaintData[] data = taintingService.getTaintData(originalString);
		if (taintDataOps.requiresCopy(data)) {
			taintingService.setTaintDataDeprecated(newString, taintDataOps.copy(data));
		}
	}

	@Override
	protected final String substringImpl(String string, int beginIndex)
	{
		String result = string.substring(beginIndex);
		TaintData[] data = taintingService.getTaintData(string);
		// The slice runs from beginIndex to the string's end, e.g. "hello".substring(2) takes
		// taint entries 2 to 4.
		if (taintDataOps.requiresSlice(data, beginIndex, string.length())) {
			taintingService.setTaintDataDeprecated(result, taintDataOps.slice(data, beginIndex, string.length()));
		}
		return result;
	}

	@Override
	protected final String substringImpl(String string, int start, int end)
	{
		String result = string.substring(start, end);
		TaintData[] data = taintingService.getTaintData(string);
		if (taintDataOps.requiresSlice(data, start, end)) {
			taintingService.setTaintDataDeprecated(result, taintDataOps.slice(data, start, end));
		}
		return result;
	}

	@Override
	protected final CharSequence subSequenceImpl(String string, int start, int end)
	{
		// subSequence is served by substring, so the result is a String sliced exactly like
		// substringImpl.
		String result = string.substring(start, end);
		TaintData[] data = taintingService.getTaintData(string);
		if (taintDataOps.requiresSlice(data, start, end)) {
			taintingService.setTaintDataDeprecated(result, taintDataOps.slice(data, start, end));
		}
		return result;
	}

	@Override
	protected final String concatImpl(String string, String param)
	{
		String result = string.concat(param);
		int length = result.length();
		if (length > 0) {  // There must be at least one character in the new string
			TaintData[] stringData = taintingService.getTaintData(string);
			TaintData[] paramData = taintingService.getTaintData(param);
			// Both lengths are passed so the param's taint can be placed after the receiver's,
			// e.g. "ab" plus "cde" puts the param's entries at indexes 2 to 4.
			if (taintDataOps.requiresConcat(stringData, paramData, length)) {
				taintingService.setTaintDataDeprecated(result,
						taintDataOps.concat(stringData, string.length(), paramData, param.length()));
			}
		}
		return result;
	}

	@Override
	protected final String replaceImpl(String string, char oldChar, char newChar)
	{
		String result = string.replace(oldChar, newChar);
		TaintData[] sourceData = taintingService.getTaintData(string);
		// With nothing replaced the receiver itself comes back, and its taint already applies.
		if (result != string && taintDataOps.requiresCopy(sourceData)) {
			TaintData[] newData = taintDataOps.copy(sourceData);
			// Replaced positions hold newChar, which does not come from the source, so their taint
			// is cleared, e.g. "a.b".replace('.', '/') clears index 1 only.
			for (int idx = 0; idx < string.length(); ++idx) {
				char chr = string.charAt(idx);
				if (chr == oldChar) {
					newData[idx] = null;
				}
			}
			taintingService.setTaintDataDeprecated(result, newData);
		}
		return result;
	}

	@Override
	protected String replaceImpl(String string, CharSequence pattern, CharSequence replacement)
	{
		// A null pattern or replacement is passed on as null, so String.replace still throws its
		// usual NullPointerException before any taint work.
		String stringPattern = (pattern == null ? null : pattern.toString());

		// Resolve the replacement text and its taint according to its concrete type
		Class<?> replacementClass = (replacement == null ? null : replacement.getClass());
		String stringReplacement;
		TaintData[] replacementTaint;
		if (replacementClass == String.class) {
			stringReplacement = (String)replacement;
			replacementTaint = taintingService.getTaintData(stringReplacement);
		} else if (replacementClass == StringBuilder.class) {
			stringReplacement = replacement.toString();
			replacementTaint = taintingService.getTaintData((StringBuilder)replacement);
		} else if (replacementClass == StringBuffer.class) {
			// Holding the buffer's lock keeps the text and the taint read from it consistent with
			// each other.
			synchronized (replacement) {
				stringReplacement = replacement.toString();
				replacementTaint = taintingService.getTaintData((StringBuffer)replacement);
			}
		} else {
			// Other CharSequence types have no taint lookup here and contribute none.
			stringReplacement = (replacement == null ? null : replacement.toString());
			replacementTaint = null;
		}

		String result = string.replace(stringPattern, stringReplacement);
		int resultLength = result.length();
		if (result == string || resultLength == 0) {  // String was unchanged or is empty
			return result;
		}
		TaintData[] stringTaint = taintingService.getTaintData(string);
		// The original string, pattern and replacement length let replaceCharSequence find each
		// match again and place the replacement's taint at the rewritten positions.
		if (taintDataOps.requiresReplaceCharSequence(stringTaint, replacementTaint, resultLength)) {
			taintingService.setTaintDataDeprecated(result,
					taintDataOps.replaceCharSequence(string, stringTaint, stringPattern, replacement.length(),
							replacementTaint, resultLength));
		}
		return result;
	}

	/**
	 * String.repeat is invoked through MethodAccess by its JVM descriptor rather than by a direct
	 * call.
	 */
	static final MethodAccess<String> stringRepeat =
			new MethodAccess<String>("java/lang/String.repeat(I)Ljava/lang/String;");
	@Override
	protected final String repeatImpl(String string, int count)
	{
		String result = stringRepeat.invoke(string, count);
		TaintData[] data = taintingService.getTaintData(string);
		// The source length, count and result length are passed along so the repeated taint can be
		// laid out across the whole result.
		if (taintDataOps.requiresRepeat(string.length(), count, result.length(), data)) {
			taintingService.setTaintDataDeprecated(result,
					taintDataOps.repeat(string.length(), count, result.length(), data));
		}
		return result;
	}

	@Override  /* split: canonical method */
	protected final String[] splitImpl(String string, String regex, int limit)
	{
		// An untainted receiver needs no per-piece taint, so the plain String.split is used; a
		// null regex throws there, as String.split does.
		if (regex == null || taintingService.getTaintData(string) == null) {  // No taint logic if no data
			return string.split(regex, limit);
		}
		char ch = 0;
		// This mirrors String.split's fast path. It applies to a single char that is not a regex
		// metacharacter, or a backslash followed by a non-alphanumeric char, and never to a
		// surrogate. Splitting on that char with indexOf then matches the regex result, and each
		// piece is cut with substring(string, ...) here instead of by Pattern.
		if (((regex.length() == 1 &&
			 ".$|()[{^?*+\\".indexOf(ch = regex.charAt(0)) == -1)  // Only one character
			 ||  // or an escaped non-alphanumeric character
			 (regex.length() == 2 &&
			  regex.charAt(0) == '\\' &&
			  (((ch = regex.charAt(1))-'0')|('9'-ch)) < 0 &&
			  ((ch-'a')|('z'-ch)) < 0 &&
			  ((ch-'A')|('Z'-ch)) < 0)) &&
			(ch < Character.MIN_HIGH_SURROGATE ||
			 ch > Character.MAX_LOW_SURROGATE)) {  // Not a surrogate
			// index is the start of the piece being built; next is the position of the separator
			// just found.
			int index = 0;
			int next = 0;
			// A positive limit caps the number of pieces; zero or a negative limit means no cap.
			boolean limited = limit > 0;
			ArrayList<String> list = new ArrayList<>();
			while ((next = string.indexOf(ch, index)) != -1) {
				// Once limit - 1 pieces exist, the rest becomes the last piece, e.g. "a,b,c" with
				// limit 2 gives "a" and "b,c".
				if (!limited || list.size() < limit - 1) {
					list.add(substring(string, index, next));
					index = next + 1;
				} else {  // last one
					list.add(substring(string, index, string.length()));
					index = string.length();
					break;
				}
			}
			// If no match was found, return this
			if (index == 0)
				return new String[]{string};
			// Add remaining segment
			if (!limited || list.size() < limit)
				list.add(substring(string, index, string.length()));
			// Construct result
			int resultSize = list.size();
			// With limit 0, trailing empty pieces are dropped as String.split does, e.g. "a,b,,"
			// gives "a" and "b".
			if (limit == 0) {
				while (resultSize > 0 && list.get(resultSize - 1).length() == 0) {
					resultSize--;
				}
			}
			String[] result = new String[resultSize];
			return list.subList(0, resultSize).toArray(result);
		}
		// Regexes outside the fast path are split by Pattern.
		return Pattern.compile(regex).split(string, limit);
	}

	@Override
	protected final String[] splitImpl(String string, String param)
	{
		if (param == null || taintingService.getTaintData(string) == null) {  // No taint logic if no taint
			return string.split(param);
		}
		// Limit 0 gives String.split(regex) behavior, including the removal of trailing empty
		// strings.
		return split(string, param, 0);  // Delegate to the canonical subroutine
	}

	static final MethodAccess<String> translateEscapes =
			new MethodAccess<String>("java/lang/String.translateEscapes()Ljava/lang/String;");
	@Override
	protected final String translateEscapesImpl(String string)
	{
		String result = translateEscapes.invoke(string);
		TaintData[] data = taintingService.getTaintData(string);
		// Escapes can shrink the text, e.g. backslash plus n becomes one char, so the source is
		// passed along to map the result's indexes back to it.
		if (taintDataOps.requiresTranslateEscapes(string, data, result.length())) {
			taintingService.setTaintDataDeprecated(result,
					taintDataOps.translateEscapes(string, data, result.length()));
		}
		return result;
	}

	@Override
	protected final String trimImpl(String string)
	{
		String result = string.trim();
		TaintData[] sourceData = taintingService.getTaintData(string);
		// If trim returned the same instance, nothing was removed and the receiver's taint already
		// applies.
		if (result == string || sourceData == null || result.length() <= 0) {
			return result;  // No need to attempt taint tracking if the result was unchanged
		}
		// The kept section starts after the leading whitespace, e.g. "  ab " gives indexes 2 to 4,
		// exclusive.
		int startSectionIndex = findFirstKeptCharacterInTrim(string);
		int endSectionIndex = startSectionIndex + result.length();
		if (taintDataOps.requiresSlice(sourceData, startSectionIndex, endSectionIndex)) {
			taintingService.setTaintDataDeprecated(result,
					taintDataOps.slice(sourceData, startSectionIndex, endSectionIndex));
		}
		return result;
	}

	@Override
	protected String internImpl(String string)
	{
		// Taint is removed from the receiver before interning, so a string that becomes the pooled
		// instance carries none.
		taintingService.clearTaintData(string);
		return string.intern();
	}

	private int findFirstKeptCharacterInTrim(String string)
	{
		int ptr = 0;
		// Uses the same rule as String.trim: every char at or below the space character counts as
		// whitespace.
		while ((ptr < string.length()) && (string.charAt(ptr) <= ' ')) {
			ptr++;
		}
		return ptr;
	}

	@Override
	protected char[] toCharArrayImpl(String string) {
		char[] chars = string.toCharArray();
		if (canTaintPrimitiveArrays) {
			TaintData[] data = taintingService.getTaintData(string);
			// The array gets a clone so that later changes to the array's taint do not alter the
			// string's.
			if (data != null)
				taintingService.setTaintData(chars, data.clone());
		}
		return chars;
	}

	@Override
	protected void propagateTaintToBytes(String string, byte[] bytes) {
		// Byte taint is attached only when there is one byte per char; multibyte encodings leave
		// the bytes untainted.
		if (canTaintPrimitiveArrays && bytes.length == string.length()) {  // Safety check
			TaintData[] data = taintingService.getTaintData(string);
			if (data != null)
				taintingService.setTaintData(bytes, data.clone());
		}
	}

	@Override
	protected void getBytesImpl(String from, int fromOffset, int fromEnd,
			byte[] to, int toOffset)
	{
		if (canTaintPrimitiveArrays) {
			TaintData[] fromData = taintingService.getTaintData(from);
			// The count is fromEnd - fromOffset, e.g. chars 2 to 5 write 3 taint entries starting
			// at toOffset in the target array.
			taintingService.updateTaintData(to, toOffset, fromData, fromOffset, fromEnd-fromOffset);
		}
	}

	@Override
	protected void getCharsImpl(String from, int fromOffset, int fromEnd,
			char[] to, int toOffset)
	{
		if (canTaintPrimitiveArrays) {
			TaintData[] fromData = taintingService.getTaintData(from);
			taintingService.updateTaintData(to, toOffset, fromData, fromOffset, fromEnd-fromOffset);
		}
	}

	@Override
	protected String valueOfImpl(char[] chars, int offset, int count) {
		if (canTaintPrimitiveArrays) {
			// An untainted array takes the plain String constructor below, so no taint lookup is
			// made for the new string.
			TaintData[] data = taintingService.getTaintData(chars);
			if (data != null)
				return taintingService.newTaintedString(chars, offset, count, data);
		}
		return new String(chars, offset, count);
	}
}
