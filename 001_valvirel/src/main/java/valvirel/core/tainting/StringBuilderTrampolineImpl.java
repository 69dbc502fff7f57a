/*
 * Mirrors StringBuilder mutations and reads onto the per-character taint data that taintingService
 * keeps for builders, strings, buffers and char arrays. Most mutators follow one order: record the
 * old length, optionally pre-size the builder through ENSURE_CAPACITY_CALLER, run the real
 * StringBuilder call, then hand the old and new lengths and builder.capacity() to a post step.
 * That step asks taintDataOps whether an update is needed and, if so, stores the result with
 * updateTaintData. Reads such as toString and substring slice the builder's taint data onto the
 * returned String, and reverse swaps taint entries alongside characters inside the builder's
 * internal array.
 */
package valvirel.core.tainting;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.StringBuilderTrampoline;
import valvirel.core.utils.CharacterUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.StringInternals;

/**
 * Trampolined implementations of StringBuilder methods.
 */
public final class StringBuilderTrampolineImpl extends StringBuilderTrampoline {
    /**
     * Each operation here reads current taint data from it; changes go back through
     * updateTaintData or setTaintDataDeprecated, and reverse also swaps entries inside the array
     * it obtains.
     */
    private final TaintingService taintingService;
    /**
     * Decides through its requires methods whether a mutation changes taint data at all, and
     * builds the replacement arrays when it does.
     */
    private final TaintDataOperations taintDataOps;

    /**
     * Shared by all instances and fixed once in the static initializer; null turns off the
     * pre-mutation capacity calls, which is why every call site checks it first.
     */
    private final static EnsureCapacityCaller ENSURE_CAPACITY_CALLER;

    static {
        // With object header tracing no caller is created; otherwise the variant matches the
        // builder's storage: a char[] value, or a byte[] value plus a coder field, which is why
        // only the byte variant receives the coder offset.
        if (TaintStore.isUsingObjectHeaderTracing())
            ENSURE_CAPACITY_CALLER = null;
        else if (StringInternals.CHAR_CODED_STRING)
            ENSURE_CAPACITY_CALLER = new CharEnsureCapacityCaller(StringInternals.STRING_BUILDER_VALUE_OFFSET,
                    StringInternals.STRING_BUILDER_COUNT_OFFSET);
        else
            ENSURE_CAPACITY_CALLER = new ByteEnsureCapacityCaller(StringInternals.STRING_BUILDER_VALUE_OFFSET,
                    StringInternals.STRING_BUILDER_COUNT_OFFSET, StringInternals.STRING_BUILDER_CODER_OFFSET);
    }

    /**
     * @param taintingService    Service implementation.
     * @param taintDataOps       Data operation implementation.
     */
    public StringBuilderTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps) {
        super();
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;

        // A test subclass returned by getImpl() is handed this instance; the check follows the
        // field assignments so the test sees both collaborators already set.
        if (getImpl() instanceof TestStringBuilderTrampolineImpl) {
            ((TestStringBuilderTrampolineImpl) getImpl()).test(this);
        }
    }

    /*
     * StringBuilder.append methods. Sources with their own taint data
     * (String, StringBuilder, StringBuffer, char[]) copy it into the builder;
     * other values only grow the builder's taint data at the end.
     *
     * Capacity is ensured before appending when a capacity caller is
     * available.
     */
    @Override
    protected StringBuilder append_StringImpl(StringBuilder builder, String value) {
        // Length is captured before the real append so the post step can tell how many characters
        // were added; e.g. appending "xyz" to a 5-char builder gives oldLength 5 and newLength 8.
        int oldLength = builder.length();
        // Runs before builder.append, so any capacity change it makes has already happened when
        // the post step reads builder.capacity().
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.append(value);

        // The whole source is appended, so its taint data is copied starting at source index 0.
        postAppend(builder, oldLength, taintingService.getTaintData(value), 0);

        return builder;
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.append(value);

        postAppend(builder, oldLength, taintingService.getTaintData(value), 0);

        return builder;
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.append(value);

        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.append(value);

        postAppend(builder, oldLength, taintingService.getTaintData(value), 0);

        return builder;
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence value, int start, int end) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, start, end, builder);

        builder.append(value, start, end);

        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    public StringBuilder append_StringImpl(StringBuilder builder, String value, int start, int end) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, start, end, builder);

        builder.append(value, start, end);

        // start is the offset into the source's taint data; e.g. append("abcdef", 2, 4) on a
        // 3-char builder adds "cd", giving oldLength 3, newLength 5, with source entries 2 and 3
        // copied to builder positions 3 and 4.
        postAppend(builder, oldLength, taintingService.getTaintData(value), start);

        return builder;
    }

    @Override
    public StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder value,
                                                  int start, int end) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, start, end, builder);

        builder.append(value, start, end);

        postAppend(builder, oldLength, taintingService.getTaintData(value), start);

        return builder;
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer value,
                                                    int start, int end) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, start, end, builder);

        builder.append(value, start, end);

        postAppend(builder, oldLength, taintingService.getTaintData(value), start);

        return builder;
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder builder, char[] value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.append(value);

        postAppend(builder, oldLength, taintingService.getTaintData(value), 0);

        return builder;
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder builder, char[] value,
                                                 int offset, int length) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, offset, length, builder);

        builder.append(value, offset, length);

        // The third argument here is a length, yet only offset is passed on, since the appended
        // count already follows from oldLength and newLength; e.g. offset 1, length 3 on a 2-char
        // builder gives newLength 5.
        postAppend(builder, oldLength, taintingService.getTaintData(value), offset);

        return builder;
    }

    @Override
    protected StringBuilder append_booleanImpl(StringBuilder builder, boolean value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.append(value);

        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder append_charImpl(StringBuilder builder, char value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.append(value);

        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder append_intImpl(StringBuilder builder, int value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.append(value);

        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder append_longImpl(StringBuilder builder, long value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.append(value);

        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder append_floatImpl(StringBuilder builder, float value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.append(value);

        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder append_doubleImpl(StringBuilder builder, double value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.append(value);

        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder appendCodePointImpl(StringBuilder builder, int codePoint) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(codePoint, builder);

        // A supplementary code point appends a surrogate pair, so newLength may exceed oldLength
        // by 2; the post step relies on the measured lengths rather than assuming one character.
        builder.appendCodePoint(codePoint);

        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    /*
     * StringBuilder.delete methods.
     */
    @Override
    protected StringBuilder deleteImpl(StringBuilder builder, int deleteFrom, int deleteTo) {
        int oldLength = builder.length();

        builder.delete(deleteFrom, deleteTo);

        // StringBuilder.delete clamps deleteTo to the current length, so the removed count comes
        // from the lengths, not from deleteTo: delete(2, 100) on a 5-char builder gives oldLength
        // 5, newLength 2 and index 2.
        postDelete(builder, oldLength, deleteFrom);

        return builder;
    }

    @Override
    protected StringBuilder deleteCharAtImpl(StringBuilder builder, int index) {
        int oldLength = builder.length();

        builder.deleteCharAt(index);

        // deleteCharAt removes one char, so postDelete sees newLength equal to oldLength - 1,
        // starting at index.
        postDelete(builder, oldLength, index);

        return builder;
    }

    /*
     * StringBuilder.replace methods.
     */
    @Override
    protected StringBuilder replace_StringImpl(StringBuilder builder, int start, int end, String value) {
        // Both taint arrays are fetched before the mutation, unlike the append and insert paths
        // whose post steps read the builder's data afterwards; data is passed back as the previous
        // array when the replacement is stored.
        TaintData[] data = taintingService.getTaintData(builder);
        TaintData[] from = taintingService.getTaintData(value);
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.replace(start, end, value);

        // The replacement length may differ from end - start; e.g. replace(6, 11, "there!") on an
        // 11-char builder gives oldLength 11 and newLength 12.
        int newLength = builder.length();
        // The update is skipped when requiresReplace returns false; otherwise replace gets both
        // lengths, the replaced bounds, the source taint from index 0 and the capacity.
        if (taintDataOps.requiresReplace(data, newLength, from))
            taintingService.updateTaintData(builder, data,
                    taintDataOps.replace(data, oldLength, newLength, start, end, from, 0, builder.capacity()));

        return builder;
    }

    /*
     * StringBuilder.insert methods. Sources with their own taint data copy
     * it into the builder; other values only grow the builder's taint data
     * at the insert offset.
     */
    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder builder, int offset, char[] value,
                                                 int start, int length) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, start, length, builder);

        builder.insert(offset, value, start, length);

        // start is the first source index copied and offset is where the text lands in the
        // builder; e.g. insert(1, chars, 2, 3) into "ab" gives newLength 5, with source entries 2
        // to 4 placed at builder positions 1 to 3.
        postInsert(builder, oldLength, offset, taintingService.getTaintData(value), start);

        return builder;
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder builder, int offset, CharSequence value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.insert(offset, value);

        // No source taint is looked up for a CharSequence, so only the gap at offset is accounted
        // for; e.g. inserting "xy" at 1 into "abc" gives oldLength 3 and newLength 5.
        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder builder, int offset, String value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.insert(offset, value);

        postInsert(builder, oldLength, offset, taintingService.getTaintData(value), 0);

        return builder;
    }

    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder builder, int offset, StringBuilder value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.insert(offset, value);

        postInsert(builder, oldLength, offset, taintingService.getTaintData(value), 0);

        return builder;
    }

    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder builder, int offset, StringBuffer value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.insert(offset, value);

        postInsert(builder, oldLength, offset, taintingService.getTaintData(value), 0);

        return builder;
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder builder, int offset, char[] value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.insert(offset, value);

        postInsert(builder, oldLength, offset, taintingService.getTaintData(value), 0);

        return builder;
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder builder, int offset, CharSequence value,
                                                    int insertFrom, int insertTo) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, insertFrom, insertTo, builder);

        builder.insert(offset, value, insertFrom, insertTo);

        // insertFrom and insertTo select the source range, but the gap size passed on comes from
        // the measured lengths.
        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder builder, int offset, String value,
                                              int start, int end) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, start, end, builder);

        builder.insert(offset, value, start, end);

        // e.g. insert(0, "hello", 1, 4) inserts "ell", passing start 1 so source entries 1 to 3
        // are used while newLength grows by 3.
        postInsert(builder, oldLength, offset, taintingService.getTaintData(value), start);

        return builder;
    }

    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder builder, int offset, StringBuilder value,
                                                     int start, int end) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, start, end, builder);

        builder.insert(offset, value, start, end);

        postInsert(builder, oldLength, offset, taintingService.getTaintData(value), start);

        return builder;
    }

    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder builder, int offset, StringBuffer value,
                                                    int start, int end) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, start, end, builder);

        builder.insert(offset, value, start, end);

        postInsert(builder, oldLength, offset, taintingService.getTaintData(value), start);

        return builder;
    }

    @Override
    protected StringBuilder insert_booleanImpl(StringBuilder builder, int offset, boolean value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.insert(offset, value);

        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    @Override
    protected StringBuilder insert_charImpl(StringBuilder builder, int offset, char value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.insert(offset, value);

        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    @Override
    protected StringBuilder insert_intImpl(StringBuilder builder, int offset, int value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.insert(offset, value);

        // The builder turns the int into text, so its width is only known from the length after
        // the insert: 1 char for 0, 11 chars for Integer.MIN_VALUE.
        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    @Override
    protected StringBuilder insert_longImpl(StringBuilder builder, int offset, long value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.insert(offset, value);

        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    @Override
    protected StringBuilder insert_floatImpl(StringBuilder builder, int offset, float value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.insert(offset, value);

        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    @Override
    protected StringBuilder insert_doubleImpl(StringBuilder builder, int offset, double value) {
        int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null)
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);

        builder.insert(offset, value);

        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    /*
     * StringBuilder.repeat methods. These are invoked through MethodAccess
     * handles, since the repeat methods are not present on every runtime.
     */
    static final MethodAccess<StringBuilder> stringBuilderRepeat
            = new MethodAccess<>(StringBuilder.class.getName().replace('.', '/') + "."
            + "repeat(Ljava/lang/CharSequence;I)Ljava/lang/StringBuilder;");
    /**
     * The (CI) descriptor selects repeat(char, int); only the char overload of repeatImpl invokes
     * this handle.
     */
    static final MethodAccess<StringBuilder> stringBuilderRepeatC
            = new MethodAccess<>(StringBuilder.class.getName().replace('.', '/') + "."
            + "repeat(CI)Ljava/lang/StringBuilder;");
    /**
     * The (II) descriptor selects repeat(int, int), invoked by the code point overload of
     * repeatImpl.
     */
    static final MethodAccess<StringBuilder> stringBuilderRepeatI
            = new MethodAccess<>(StringBuilder.class.getName().replace('.', '/') + "."
            + "repeat(II)Ljava/lang/StringBuilder;");

    @Override
    protected StringBuilder repeatImpl(StringBuilder builder, CharSequence cs, int count) {
        int oldLength = builder.length();
        int csLength;
        TaintData[] csTaintData;
        // A null cs is repeated as the four characters "null", so its unit length is 4 and it
        // brings no source taint.
        if (cs == null) {
            csLength = "null".length();
            csTaintData = null;
        } else {
            csLength = cs.length();
            // TaintDataUtils resolves taint data for whatever CharSequence type cs is, whereas the
            // append and insert CharSequence overloads look up none.
            csTaintData = TaintDataUtils.getCharSequenceTaintData(taintingService, cs);
        }

        if (ENSURE_CAPACITY_CALLER != null) {
            // A negative count adds nothing, and the long product is clamped so it cannot wrap:
            // count 3 with "ab" gives 6, while count 1073741824 with a 4-char cs gives 4294967296,
            // clamped to 2147483647.
            int appendedLength = (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, count) * csLength);
            ENSURE_CAPACITY_CALLER.ensureCapacity(builder, appendedLength);
        }
        // The returned builder replaces the local reference and is the one whose taint data is
        // read and updated below.
        builder = stringBuilderRepeat.invoke(builder, cs, count);

        // Taint data is read after the repeat; builderRepeat receives oldLength, the unit length
        // and count rather than the new length.
        TaintData[] previousTaintData = taintingService.getTaintData(builder);
        if (taintDataOps.requiresBuilderRepeat(
                oldLength, previousTaintData, csLength, csTaintData, count)) {
            TaintData[] newTaintData
                    = taintDataOps.builderRepeat(oldLength, previousTaintData, csLength, csTaintData, count);
            taintingService.updateTaintData(builder, previousTaintData, newTaintData);
        }
        return builder;
    }

    @Override
    protected StringBuilder repeatImpl(StringBuilder builder, char c, int count) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            // Each repetition adds one char, so no multiplication or clamp is needed; a negative
            // count becomes 0.
            int appendedLength = Math.max(0, count);
            ENSURE_CAPACITY_CALLER.ensureCapacity(builder, appendedLength);
        }
        builder = stringBuilderRepeatC.invoke(builder, c, count);

        TaintData[] previousTaintData = taintingService.getTaintData(builder);
        if (taintDataOps.requiresBuilderRepeat(
                oldLength, previousTaintData, 1, null, count)) {
            TaintData[] newTaintData
                    = taintDataOps.builderRepeat(oldLength, previousTaintData, 1, null, count);
            taintingService.updateTaintData(builder, previousTaintData, newTaintData);
        }
        return builder;
    }

    @Override
    protected StringBuilder repeatImpl(StringBuilder builder, int codePoint, int count) {
        int oldLength = builder.length();
        // A code point outside the BMP is stored as a surrogate pair, so each repetition adds two
        // chars; e.g. 0x10000 with count 5 adds 10.
        int charsLength = (CharacterUtils.isBmpCodePoint(codePoint) ? 1 : 2);

        if (ENSURE_CAPACITY_CALLER != null) {
            // Same clamp as the CharSequence overload, with charsLength 1 or 2 as the unit.
            int appendedLength = (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, count) * charsLength);
            ENSURE_CAPACITY_CALLER.ensureCapacity(builder, appendedLength);
        }
        builder = stringBuilderRepeatI.invoke(builder, codePoint, count);

        TaintData[] previousTaintData = taintingService.getTaintData(builder);
        if (taintDataOps.requiresBuilderRepeat(
                oldLength, previousTaintData, charsLength, null, count)) {
            TaintData[] newTaintData
                    = taintDataOps.builderRepeat(oldLength, previousTaintData, charsLength, null, count);
            taintingService.updateTaintData(builder, previousTaintData, newTaintData);
        }
        return builder;
    }

    /*
     * StringBuilder.reverse method. Characters and their taint data are
     * swapped together in place; surrogate pairs are restored to their
     * original order afterwards.
     */
    @Override
    protected StringBuilder reverseImpl(StringBuilder builder) {
        // Without taint data there is nothing to move, so the plain JDK reverse is used and its
        // result returned.
        TaintData[] copyTo = taintingService.getTaintData(builder);
        if (copyTo == null)
            return builder.reverse();

        // When a separate copy is required it is installed on the builder first, so the array
        // swapped in place below is the one the builder holds afterwards.
        if (taintDataOps.requiresCloneForReverse(copyTo)) {
            TaintData[] clonedData = taintDataOps.cloneForReverse(copyTo);
            taintingService.updateTaintData(builder, copyTo, clonedData);
            copyTo = clonedData;
        }

        // Picks the array access matching the builder's internal storage: a char[] value, or a
        // byte[] value coded as UTF-16 or Latin-1.
        if (StringInternals.CHAR_CODED_STRING)
            return reverseImplChar(builder, copyTo);

        if (!StringInternals.isLatin1Coded(builder))
            return reverseImplUtf16(builder, copyTo);

        return reverseImplLatin1(builder, copyTo);
    }

    private static StringBuilder reverseImplUtf16(StringBuilder builder, TaintData[] copyTo) {
        // count and value come from the builder's internal fields and characters are swapped
        // directly in value, so no intermediate copy of the text is made.
        int count = StringInternals.getCount(builder);
        byte[] value = StringInternals.getByteValue(builder);

        boolean hasSurrogate = false;
        // j starts at the last index of the lower half and n - j is its mirror: count 5 gives j =
        // 1, swapping 1 with 3 and 0 with 4 while index 2 stays; count 0 or 1 gives j = -1 and
        // skips the loop.
        for (int j = (count - 1 - 1) >> 1, n = count - 1; j >= 0; j--) {
            char temp = StringInternals.getUtf16Char(value, j);
            char temp2 = StringInternals.getUtf16Char(value, n - j);

            // The check is skipped once a surrogate is seen; the middle char of an odd count is
            // never inspected, but any pair has at least one half outside the middle.
            if (!hasSurrogate)
                hasSurrogate = ((temp >= Character.MIN_SURROGATE && temp <= Character.MAX_SURROGATE)
                        || (temp2 >= Character.MIN_SURROGATE && temp2 <= Character.MAX_SURROGATE));

            StringInternals.putUtf16Char(value, j, temp2);
            StringInternals.putUtf16Char(value, n - j, temp);
            // Taint entries move with their characters, so entry i of copyTo keeps describing the
            // char at index i.
            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }

        // Reversed surrogate pairs are now low-high; swap them back.
        if (hasSurrogate) {
            // e.g. "aHL" with a high H and low L reverses to "LHa"; at i = 0 the low-then-high
            // pair is swapped back to "HLa" with its two taint entries, and i++ skips the second
            // half so it is not examined again.
            for (int i = 0; i < count - 1; i++) {
                char c2 = StringInternals.getUtf16Char(value, i);
                if (Character.isLowSurrogate(c2)) {
                    char c1 = StringInternals.getUtf16Char(value, i + 1);
                    if (Character.isHighSurrogate(c1)) {
                        StringInternals.putUtf16Char(value, i++, c1);
                        StringInternals.putUtf16Char(value, i, c2);
                        TaintData tempCopy = copyTo[i - 1];
                        copyTo[i - 1] = copyTo[i];
                        copyTo[i] = tempCopy;
                    }
                }
            }
        }

        return builder;
    }

    private static StringBuilder reverseImplLatin1(StringBuilder builder, TaintData[] copyTo) {
        int count = StringInternals.getCount(builder);
        byte[] value = StringInternals.getByteValue(builder);

        // Latin-1 content has no surrogates to restore.
        for (int j = (count - 1 - 1) >> 1, n = count - 1; j >= 0; j--) {
            // One byte per char, so the same mirrored walk applies with the Latin-1 accessors.
            char temp = StringInternals.getLatin1Char(value, j);
            char temp2 = StringInternals.getLatin1Char(value, n - j);
            StringInternals.putLatin1Char(value, j, temp2);
            StringInternals.putLatin1Char(value, n - j, temp);
            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }

        return builder;
    }

    private static StringBuilder reverseImplChar(StringBuilder builder, TaintData[] copyTo) {
        int count = StringInternals.getCount(builder);
        char[] value = StringInternals.getCharValue(builder);

        boolean hasSurrogate = false;
        // Same mirrored walk as the UTF-16 variant, indexing the char[] directly instead of
        // decoding two bytes per char.
        for (int j = (count - 1 - 1) >> 1, n = count - 1; j >= 0; j--) {
            char temp = value[j];
            char temp2 = value[n - j];

            if (!hasSurrogate)
                hasSurrogate = ((temp >= Character.MIN_SURROGATE && temp <= Character.MAX_SURROGATE)
                        || (temp2 >= Character.MIN_SURROGATE && temp2 <= Character.MAX_SURROGATE));

            value[j] = temp2;
            value[n - j] = temp;
            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }

        // Reversed surrogate pairs are now low-high; swap them back.
        if (hasSurrogate) {
            // The bound count - 1 keeps value[i + 1] inside the text; a low surrogate in the last
            // position has no follower and stays.
            for (int i = 0; i < count - 1; i++) {
                char c2 = value[i];
                if (Character.isLowSurrogate(c2)) {
                    char c1 = value[i + 1];
                    if (Character.isHighSurrogate(c1)) {
                        value[i++] = c1;
                        value[i] = c2;
                        TaintData tempCopy = copyTo[i - 1];
                        copyTo[i - 1] = copyTo[i];
                        copyTo[i] = tempCopy;
                    }
                }
            }
        }

        return builder;
    }

    /*
     * StringBuilder.toString method copies the builder's taint data for the
     * current length onto the resulting string.
     */
    @Override
    public String toStringImpl(StringBuilder builder) {
        // Taint data is fetched before toString, and only the first length entries are sliced onto
        // the new string; e.g. a 4-char result takes positions 0 to 3.
        TaintData[] sourceData = taintingService.getTaintData(builder);
        String s = builder.toString();

        int length = s.length();
        if (taintDataOps.requiresSlice(sourceData, length)) {
            taintingService.setTaintDataDeprecated(s,
                    taintDataOps.slice(sourceData, length));
        }
        return s;
    }

    /*
     * StringBuilder.substring methods. The taint data of the selected range
     * is copied onto the resulting string.
     */
    @Override
    protected String substringImpl(StringBuilder builder, int start, int end) {
        TaintData[] sourceData = taintingService.getTaintData(builder);
        // start and end are builder indices; e.g. substring(2, 5) slices positions 2 to 4 onto the
        // 3-char result.
        String s = builder.substring(start, end);

        if (taintDataOps.requiresSlice(sourceData, start, end)) {
            taintingService.setTaintDataDeprecated(s,
                    taintDataOps.slice(sourceData, start, end));
        }
        return s;
    }

    @Override
    protected CharSequence subSequenceImpl(StringBuilder builder, int start, int end) {
        // Returns the same tainted String as substringImpl, which satisfies the CharSequence
        // return type.
        return substringImpl(builder, start, end);
    }

    @Override
    protected String substringImpl(StringBuilder builder, int start) {
        // end defaults to the current length, so substring(3) on a 7-char builder covers positions
        // 3 to 6.
        return substring(builder, start, builder.length());
    }

    /*
     * StringBuilder.setCharAt method.
     */
    @Override
    protected void setCharAtImpl(StringBuilder builder, int offset, char chr) {
        // Taint data is taken before the write; clearCharAt receives only the offset because the
        // length does not change.
        TaintData[] data = taintingService.getTaintData(builder);
        builder.setCharAt(offset, chr);

        // The overwritten character loses its taint.
        if (taintDataOps.requiresClearCharAt(data, offset))
            taintingService.updateTaintData(builder, data,
                    taintDataOps.clearCharAt(data, offset));
    }

    /*
     * StringBuilder.setLength method.
     */
    @Override
    protected void setLengthImpl(StringBuilder builder, int newLength) {
        TaintData[] data = taintingService.getTaintData(builder);
        // Lengths are measured around the JDK call: shrinking from 10 to 4 drops chars 4 to 9,
        // growing from 4 to 10 adds six '\0' chars, and the capacity passed afterwards reflects
        // any growth.
        final int beforeLength = builder.length();
        builder.setLength(newLength);

        final int afterLength = builder.length();
        if (taintDataOps.requiresSetLength(data, beforeLength, afterLength))
            taintingService.updateTaintData(builder, data,
                    taintDataOps.setLength(data, beforeLength, afterLength, builder.capacity()));
    }

    /*
     * StringBuilder.trimToSize method.
     */
    @Override
    protected void trimToSizeImpl(StringBuilder builder) {
        TaintData[] data = taintingService.getTaintData(builder);
        // trimToSize changes capacity but not length, so both capacities are sampled around the
        // call and passed with the length.
        final int beforeCapacity = builder.capacity();
        builder.trimToSize();
        final int newCapacity = builder.capacity();
        final int length = builder.length();

        if (taintDataOps.requiresTrim(data, builder.length(), beforeCapacity, newCapacity))
            taintingService.updateTaintData(builder, data,
                    taintDataOps.trim(data, length, beforeCapacity, newCapacity));
    }

    /*
     * StringBuilder.getChars method.
     */
    @Override
    protected void getCharsImpl(StringBuilder from, int fromOffset, int end, char[] to, int toOffset) {
        TaintData[] fromData = taintingService.getTaintData(from);
        // The count is end - fromOffset; e.g. fromOffset 2, end 7 and toOffset 0 transfer five
        // entries starting at builder position 2 into to from index 0.
        taintingService.updateTaintData(to, toOffset, fromData, fromOffset, end - fromOffset);
    }

    /**
     * Shared by both delete overloads: reads taint data after the removal and updates it only when
     * requiresDelete returns true, with index as the first removed position.
     */
    private void postDelete(StringBuilder builder, int oldLength, int index) {
        TaintData[] data = taintingService.getTaintData(builder);
        int newLength = builder.length();
        if (taintDataOps.requiresDelete(data, oldLength, newLength)) {
            taintingService.updateTaintData(builder, data,
                    taintDataOps.delete(data, oldLength, newLength, index));
        }
    }

    /**
     * Shared by the insert overloads whose source has taint data; from is that data and start the
     * first source index copied to offset.
     */
    private void postInsert(StringBuilder builder, int oldLength, int offset, TaintData[] from, int start) {
        TaintData[] data = taintingService.getTaintData(builder);
        int newLength = builder.length();
        if (taintDataOps.requiresInsert(data, oldLength, newLength, from)) {
            taintingService.updateTaintData(builder, data,
                    taintDataOps.insert(data, oldLength, newLength, offset, from, start, builder.capacity()));
        }
    }

    /**
     * Used where no source taint is looked up for the inserted text: primitives and arbitrary
     * CharSequence values.
     */
    private void postGrowAt(StringBuilder builder, int oldLength, int offset) {
        TaintData[] data = taintingService.getTaintData(builder);
        int newLength = builder.length();
        if (taintDataOps.requiresGrowAt(data, oldLength, newLength)) {
            taintingService.updateTaintData(builder, data,
                    taintDataOps.growAt(data, oldLength, newLength, offset, builder.capacity()));
        }
    }

    /**
     * Append counterpart of postInsert; the copied range follows the old content, so only
     * oldLength and start are needed, not an insert offset.
     */
    private void postAppend(StringBuilder builder, int oldLength, TaintData[] from, int start) {
        TaintData[] data = taintingService.getTaintData(builder);
        int newLength = builder.length();
        if (taintDataOps.requiresAppend(data, oldLength, newLength, from)) {
            taintingService.updateTaintData(builder, data,
                    taintDataOps.append(data, oldLength, newLength, from, start, builder.capacity()));
        }
    }

    /**
     * Append counterpart of postGrowAt for text without source taint; the added run spans
     * oldLength to newLength.
     */
    private void postGrowAtEnd(StringBuilder builder, int oldLength) {
        TaintData[] data = taintingService.getTaintData(builder);
        int newLength = builder.length();
        if (taintDataOps.requiresGrowAtEnd(data, oldLength, newLength)) {
            taintingService.updateTaintData(builder, data,
                    taintDataOps.growAtEnd(data, oldLength, newLength, builder.capacity()));
        }
    }
}
