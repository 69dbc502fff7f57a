/*
 * Declares the taint-array operations used by the tainting code, one pair per string or builder
 * edit: a requiresX predicate and an X method that returns the array to keep. The two-argument
 * slice pair has a body, which passes start 0 to the three-argument version. Every other member is
 * abstract and is supplied by an implementation such as NaiveTaintDataOperations. The predicates
 * guard the calls: in that implementation, several X methods dereference arrays that only the
 * predicate has checked for null.
 */
package valvirel.core.tainting.data;

import valvirel.core.tainting.TaintData;

public abstract class TaintDataOperations {
    public abstract boolean requiresClearCharAt(TaintData[] data, int charOffset);
    public abstract TaintData[] clearCharAt(TaintData[] data, int charOffset);
    public abstract boolean requiresSetLength(TaintData[] data, int oldLength, int newLength);
    /**
     * capacityHint sizes any new array; a null result means the taint is dropped.
     */
    public abstract TaintData[] setLength(TaintData[] data, int oldLength, int newLength, int capacityHint);
    public abstract boolean requiresDelete(TaintData[] data, int oldLength, int newLength);
    public abstract TaintData[] delete(TaintData[] data, int oldLength, int newLength, int deleteFrom);
    public abstract boolean requiresInsert(TaintData[] data, int oldLength, int newLength, TaintData[] from);
    /**
     * Slots of from starting at fromStart fill the gap at insertOffset; the size of the gap is
     * newLength minus oldLength.
     */
    public abstract TaintData[] insert(TaintData[] data, int oldLength, int newLength, int insertOffset, TaintData[] from, int fromStart, int capacityHint);
    public abstract boolean requiresGrowAt(TaintData[] data, int oldLength, int newLength);
    public abstract TaintData[] growAt(TaintData[] data, int oldLength, int newLength, int growOffset, int capacityHint);
    public abstract boolean requiresAppend(TaintData[] into, int oldLength, int newLength, TaintData[] from);
    public abstract TaintData[] append(TaintData[] data, int oldLength, int newLength, TaintData[] from, int fromStart, int capacityHint);
    public abstract boolean requiresGrowAtEnd(TaintData[] data, int oldLength, int newLength);
    public abstract TaintData[] growAtEnd(TaintData[] data, int oldLength, int newLength, int capacityHint);
    public abstract boolean requiresTrim(TaintData[] data, int length, int oldCapacity, int newCapacity);
    /**
     * Reallocates the first length slots into an array of newCapacity.
     */
    public abstract TaintData[] trim(TaintData[] data, int length, int oldCapacity, int newCapacity);
    public abstract boolean requiresCopy(TaintData[] data, int length);
    public abstract TaintData[] copy(TaintData[] data, int length, int capacity);
    public abstract boolean requiresCopy(TaintData[] data);
    public abstract TaintData[] copy(TaintData[] data);
    public abstract boolean requiresFuzzyCopy(TaintData[] data, int targetLength);
    /**
     * Stretches or shrinks the array to requiredLength, keeping relative positions.
     */
    public abstract TaintData[] fuzzyCopy(TaintData[] data, int requiredLength);
    public abstract boolean requiresTranslateEscapes(String string, TaintData[] data, int resultLength);
    public abstract TaintData[] translateEscapes(String string, TaintData[] data, int resultLength);
    /**
     * Prefix form: the range starts at index 0.
     */
    public boolean requiresSlice(TaintData[] data, int fromEnd) {
    	return requiresSlice(data, 0, fromEnd);
	}
	public TaintData[] slice(TaintData[] data, int fromEnd) {
    	return slice(data, 0, fromEnd);
	}
	public abstract boolean requiresSlice(TaintData[] data, int fromStart, int fromEnd);
	public abstract TaintData[] slice(TaintData[] data, int fromStart, int fromEnd);
	/**
	 * Unlike the other edits, no oldLength is passed to this predicate.
	 */
	public abstract boolean requiresReplace(TaintData[] data, int newLength, TaintData[] from);
	public abstract TaintData[] replace(TaintData[] data, int oldLength, int newLength, int intoStart, int intoEnd, TaintData[] from, int fromStart, int capacityHint);
	public abstract boolean requiresReplaceCharSequence(TaintData[] sourceTaint, TaintData[] replacementTaint, int resultLength);
	public abstract boolean requiresRepeat(int oldLength, int count, int newLength, TaintData[] from);
	public abstract TaintData[] repeat(int oldLength, int count, int newLength, TaintData[] from);
	/**
	 * replacementLength is the length of one replacement, and resultLength is the full length
	 * after all matches are replaced.
	 */
	public abstract TaintData[] replaceCharSequence(String source, TaintData[] sourceTaint, String stringPattern, int replacementLength, TaintData[] replacementTaint, int resultLength);
	public abstract boolean requiresBuilderRepeat(int oldLength, TaintData[] previousTaintData, int csLength, TaintData[] csTaintData, int count);
	public abstract TaintData[] builderRepeat(int oldLength, TaintData[] previousTaintData, int csLength, TaintData[] csTaintData, int count);
	public abstract boolean requiresConcat(TaintData[] data1, TaintData[] data2, int resultLength);
	public abstract TaintData[] concat(TaintData[] data1, int data1Length, TaintData[] data2, int data2Length);
	public abstract boolean requiresConcat(TaintData[][] datas, CharSequence[] parts, int resultLength);
	public abstract TaintData[] concat(TaintData[][] datas, CharSequence[] parts, int resultLength);
	/**
	 * Returns true if the array needs to be cloned for a reverse operation.
	 *
	 * @return true if the data must be cloned for a reverse operation
	 */
	public abstract boolean requiresCloneForReverse(TaintData[] data);
	/**
	 * Returns the array the reverse should act on, which may be data itself.
	 */
	public abstract TaintData[] cloneForReverse(TaintData[] data);
	public abstract boolean requiresExpandForMatcherQuoteReplacement(TaintData[] data, int length);
	public abstract boolean shouldPropagateRegexReplacementTaint(int resultLength);
	/**
	 * Returns an empty array for the caller to fill while building a regex replacement.
	 */
	public abstract TaintData[] allocatePropagateRegexReplacementTaint(int resultLength, int capacityHint);
	public abstract boolean requiresCloneForBase64Encoding(TaintData[] data, int targetLength);
	/**
	 * Maps each 3-char source group onto the four encoded chars it produces.
	 */
	public abstract TaintData[] clonesForBase64Encoding(TaintData[] data, int targetLength);
	public abstract boolean requiresCloneForBase64Decoding(TaintData[] data, int targetLength);
	/**
	 * Maps each 4-char encoded group onto the three decoded chars, stopping at targetLength.
	 */
	public abstract TaintData[] clonesForBase64Decoding(TaintData[] data, int targetLength);
}
