/*
 * Keeps a per-character TaintData array in step with a StringBuffer as it is appended to, inserted
 * into, deleted from, replaced, repeated, reversed, resized and read. Most operations follow one
 * sequence: read the buffer's (and the argument's) taint through taintingService, make the plain
 * StringBuffer call when none exists, otherwise record the old length, optionally pre-grow
 * capacity through ensureCapacityCaller, run the real operation, then let a post-hook ask
 * taintDataOps whether a rebuilt array is needed and store it with updateTaintData. Reverse is
 * done by hand on the backing array so each taint entry moves with its character. toString and
 * substring copy a slice of the buffer's taint onto the resulting String.
 */
package valvirel.core.tainting;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.StringBufferTrampoline;
import valvirel.core.utils.CharacterUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.StringInternals;

/**
 * Overrides the trampoline's per-operation hooks; each returns the buffer (or the derived String)
 * exactly as the matching StringBuffer method would.
 */
public final class StringBufferTrampolineImpl extends StringBufferTrampoline {

    /**
     * Null when the tainting capabilities do not use capacity expansion, and then every pre-grow
     * step below is skipped; otherwise it is built from the buffer's value and count field offsets
     * (plus the coder offset for byte-coded strings) and called with the value about to be added,
     * before the real operation runs.
     */
    private final EnsureCapacityCaller ensureCapacityCaller;
    private final TaintingService taintingService;
    private final TaintDataOperations taintDataOps;

    /**
     * Read once at construction; when false, getChars copies no taint into the destination char
     * array.
     */
    private final boolean canTaintPrimitiveArrays;

    public StringBufferTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps) {
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;
        this.canTaintPrimitiveArrays = taintingService.getTaintCapabilities().canTaintPrimitiveArrays();

        // The caller variant must match how the running JVM stores string contents: a char[] when
        // strings are char-coded, otherwise a byte[] with a separate coder field.
        if (!taintingService.getTaintCapabilities().usesCapacityExpansion()) {
            ensureCapacityCaller = null;
        } else if (StringInternals.CHAR_CODED_STRING) {
            ensureCapacityCaller = new CharEnsureCapacityCaller(StringInternals.STRING_BUFFER_VALUE_OFFSET,
                    StringInternals.STRING_BUFFER_COUNT_OFFSET);
        } else {
            ensureCapacityCaller = new ByteEnsureCapacityCaller(StringInternals.STRING_BUFFER_VALUE_OFFSET,
                    StringInternals.STRING_BUFFER_COUNT_OFFSET, StringInternals.STRING_BUFFER_CODER_OFFSET);
        }

        // Runs last so the test hook receives an instance whose fields are all assigned.
        if (getImpl() instanceof TestStringBufferTrampolineImpl) {
            ((TestStringBufferTrampolineImpl) getImpl()).test(this);
        }
    }

    @Override
    protected StringBuffer append_StringImpl(StringBuffer buffer, String value) {
        // Both arrays are read before any change, so the buffer's entry is still the old array
        // that updateTaintData is later given as the value it replaces.
        TaintData[] bufferData = taintingService.getTaintData(buffer);
        TaintData[] appendData = taintingService.getTaintData(value);

        // Fast path: with no taint on either side there is nothing to track, so the plain append
        // runs with no length capture or taint work.
        if (bufferData == null && appendData == null) {
            return buffer.append(value);
        }

        // StringBuffer synchronizes its own methods on the buffer, so holding the same monitor
        // keeps the length read, the append and the taint update together, with no other thread's
        // buffer call landing between them.
        synchronized (buffer) {
            // Captured before the append so postAppend can locate the new region. Example: buffer
            // "ab" (length 2) plus "xyz" gives new length 5, and positions 2 to 4 take their taint
            // from appendData starting at index 0.
            final int oldLength = buffer.length();

            if (ensureCapacityCaller != null) {
                ensureCapacityCaller.ensureCapacity(value, buffer);
            }

            buffer.append(value);
            // Source offset is 0 because the whole value is appended.
            postAppend(buffer, bufferData, oldLength, appendData, 0);
        }
        return buffer;
    }

    @Override
    protected StringBuffer append_StringBufferImpl(StringBuffer buffer, StringBuffer value) {
        // Same sequence as the String variant, with the appended buffer's own taint array as the
        // source.
        TaintData[] bufferData = taintingService.getTaintData(buffer);
        TaintData[] appendData = taintingService.getTaintData(value);

        if (bufferData == null && appendData == null) {
            return buffer.append(value);
        }

        synchronized (buffer) {
            final int oldLength = buffer.length();

            if (ensureCapacityCaller != null) {
                ensureCapacityCaller.ensureCapacity(value, buffer);
            }

            buffer.append(value);
            postAppend(buffer, bufferData, oldLength, appendData, 0);
        }
        return buffer;
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer buffer, CharSequence value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);
        // A CharSequence may be any implementation, so its taint is looked up through
        // TaintDataUtils rather than directly.
        TaintData[] appendData = TaintDataUtils.getCharSequenceTaintData(taintingService, value);

        if (bufferData == null && appendData == null) {
            return buffer.append(value);
        }

        // No lock is taken here, unlike the String, StringBuffer and StringBuilder variants.
        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.append(value);
        postAppend(buffer, bufferData, oldLength, appendData, 0);
        return buffer;
    }

    @Override
    protected StringBuffer append_StringBuilderImpl(StringBuffer buffer, StringBuilder value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);
        TaintData[] appendData = taintingService.getTaintData(value);

        if (bufferData == null && appendData == null) {
            return buffer.append(value);
        }

        synchronized (buffer) {
            final int oldLength = buffer.length();

            if (ensureCapacityCaller != null) {
                ensureCapacityCaller.ensureCapacity(value, buffer);
            }

            buffer.append(value);
            postAppend(buffer, bufferData, oldLength, appendData, 0);
        }
        return buffer;
    }

    /**
     * start is both the first source character and the offset into appendData. Example:
     * append(seq, 3, 5) on a length-10 buffer adds two characters at positions 10 and 11, whose
     * taint comes from appendData[3] and appendData[4].
     */
    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer buffer, CharSequence value, final int start, final int end) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);
        TaintData[] appendData = TaintDataUtils.getCharSequenceTaintData(taintingService, value);

        if (bufferData == null && appendData == null) {
            return buffer.append(value, start, end);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            // Pre-grows for just the start..end range, not the whole sequence.
            ensureCapacityCaller.ensureCapacity(value, start, end, buffer);
        }

        buffer.append(value, start, end);
        postAppend(buffer, bufferData, oldLength, appendData, start);
        return buffer;
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer buffer, char[] value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);
        TaintData[] appendData = taintingService.getTaintData(value);

        if (bufferData == null && appendData == null) {
            return buffer.append(value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.append(value);
        postAppend(buffer, bufferData, oldLength, appendData, 0);
        return buffer;
    }

    /**
     * The third argument is a length, not an end index: append(arr, 2, 3) copies arr[2..4], and
     * start 2 is the offset into the array's taint.
     */
    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer buffer, char[] value, final int start, final int length) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);
        TaintData[] appendData = taintingService.getTaintData(value);

        if (bufferData == null && appendData == null) {
            return buffer.append(value, start, length);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, start, length, buffer);
        }

        buffer.append(value, start, length);
        postAppend(buffer, bufferData, oldLength, appendData, start);
        return buffer;
    }

    /**
     * A boolean carries no taint of its own, so only the buffer's taint decides the fast path, and
     * postGrowAtEnd only has to extend the array. Example: appending true to a length-3 buffer
     * gives length 7, so four positions are added at the end with no source taint.
     */
    @Override
    protected StringBuffer append_booleanImpl(StringBuffer buffer, boolean value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);

        if (bufferData == null) {
            return buffer.append(value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.append(value);
        // postGrowAtEnd measures the new length itself, so the number of characters the value
        // printed as never has to be computed here.
        postGrowAtEnd(buffer, bufferData, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_charImpl(StringBuffer buffer, char value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);

        if (bufferData == null) {
            return buffer.append(value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.append(value);
        postGrowAtEnd(buffer, bufferData, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_intImpl(StringBuffer buffer, int value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);

        if (bufferData == null) {
            return buffer.append(value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.append(value);
        postGrowAtEnd(buffer, bufferData, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_longImpl(StringBuffer buffer, long value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);

        if (bufferData == null) {
            return buffer.append(value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.append(value);
        postGrowAtEnd(buffer, bufferData, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_floatImpl(StringBuffer buffer, float value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);

        if (bufferData == null) {
            return buffer.append(value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.append(value);
        postGrowAtEnd(buffer, bufferData, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_doubleImpl(StringBuffer buffer, double value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);

        if (bufferData == null) {
            return buffer.append(value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.append(value);
        postGrowAtEnd(buffer, bufferData, oldLength);
        return buffer;
    }

    /**
     * A code point adds one or two chars depending on whether it needs a surrogate pair; the
     * post-hook reads the real new length rather than assuming one.
     */
    @Override
    protected StringBuffer appendCodePointImpl(StringBuffer buffer, int value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);

        if (bufferData == null) {
            return buffer.appendCodePoint(value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.appendCodePoint(value);
        postGrowAtEnd(buffer, bufferData, oldLength);
        return buffer;
    }

    /**
     * No fast path: postDelete reads the buffer's taint after the delete. Example: delete(1, 3) on
     * a length-5 buffer leaves length 3, and index 1 marks where the two removed entries were.
     */
    @Override
    protected StringBuffer deleteImpl(StringBuffer buffer, final int deleteFrom , final int deleteTo) {
        final int oldLength = buffer.length();

        // If the range is invalid this throws before any taint is touched.
        buffer.delete(deleteFrom, deleteTo);
        postDelete(buffer, oldLength, deleteFrom);

        return buffer;
    }

    @Override
    protected StringBuffer deleteCharAtImpl(StringBuffer buffer, final int index) {
        final int oldLength = buffer.length();

        buffer.deleteCharAt(index);
        postDelete(buffer, oldLength, index);

        return buffer;
    }

    /**
     * Replace both removes start..end and inserts value there, so taintDataOps.replace gets both
     * lengths, the range and the source taint at offset 0. Example: "abcdef".replace(1, 3, "WXYZ")
     * goes from length 6 to 8; positions 1 to 4 take the value's taint and the old "def" entries
     * shift by two.
     */
    @Override
    protected StringBuffer replace_StringImpl(StringBuffer buffer, int start, int end, String value) {
        TaintData[] data = taintingService.getTaintData(buffer);
        TaintData[] from = taintingService.getTaintData(value);

        if (data == null && from == null) {
            return buffer.replace(start, end, value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.replace(start, end, value);

        final int newLength = buffer.length();

        if (taintDataOps.requiresReplace(data, newLength, from)) {
            taintingService.updateTaintData(buffer, data,
                    taintDataOps.replace(data, oldLength, newLength, start, end, from, 0, buffer.capacity()));
        }

        return buffer;
    }

    /**
     * offset picks the first source character and its taint index; index is where they land in the
     * buffer. Example: insert(2, arr, 1, 3) puts arr[1..3] at positions 2 to 4 and moves the old
     * entries from position 2 onward right by three.
     */
    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer buffer, int index, char[] value, int offset, final int length) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);
        TaintData[] insertData = taintingService.getTaintData(value);

        if (bufferData == null && insertData == null) {
            return buffer.insert(index, value, offset, length);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, offset, length, buffer);
        }

        buffer.insert(index, value, offset, length);
        postInsert(buffer, bufferData, oldLength, index, insertData, offset);
        return buffer;
    }

    /**
     * Here offset is the insertion point in the buffer; the source taint starts at 0 because the
     * whole sequence is inserted.
     */
    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer buffer, int offset, CharSequence value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);
        TaintData[] insertData = TaintDataUtils.getCharSequenceTaintData(taintingService, value);

        if (bufferData == null && insertData == null) {
            return buffer.insert(offset, value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.insert(offset, value);
        postInsert(buffer, bufferData, oldLength, offset, insertData, 0);
        return buffer;
    }

    @Override
    protected StringBuffer insert_StringImpl(StringBuffer buffer, int offset, String value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);
        TaintData[] insertData = taintingService.getTaintData(value);

        if (bufferData == null && insertData == null) {
            return buffer.insert(offset, value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.insert(offset, value);
        postInsert(buffer, bufferData, oldLength, offset, insertData, 0);
        return buffer;
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer buffer, int offset, char[] value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);
        TaintData[] insertData = taintingService.getTaintData(value);

        if (bufferData == null && insertData == null) {
            return buffer.insert(offset, value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.insert(offset, value);
        postInsert(buffer, bufferData, oldLength, offset, insertData, 0);
        return buffer;
    }

    /**
     * insertFrom..insertTo selects the source range and insertFrom is passed as the start within
     * insertData; offset is where it lands in the buffer.
     */
    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer buffer, int offset, CharSequence value, int insertFrom, int insertTo) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);
        TaintData[] insertData = TaintDataUtils.getCharSequenceTaintData(taintingService, value);

        if (bufferData == null && insertData == null) {
            return buffer.insert(offset, value, insertFrom, insertTo);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, insertFrom, insertTo, buffer);
        }

        buffer.insert(offset, value, insertFrom, insertTo);
        postInsert(buffer, bufferData, oldLength, offset, insertData, insertFrom);
        return buffer;
    }

    /**
     * No source taint is possible for a boolean, so postGrowAt only opens a gap at offset.
     * Example: insert(1, false) on a length-4 buffer gives length 9, with five new positions from
     * index 1.
     */
    @Override
    protected StringBuffer insert_booleanImpl(StringBuffer buffer, int offset, boolean value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);

        if (bufferData == null) {
            return buffer.insert(offset, value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.insert(offset, value);
        postGrowAt(buffer, bufferData, oldLength, offset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_charImpl(StringBuffer buffer, int offset, char value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);

        if (bufferData == null) {
            return buffer.insert(offset, value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.insert(offset, value);
        postGrowAt(buffer, bufferData, oldLength, offset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_intImpl(StringBuffer buffer, int offset, int value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);

        if (bufferData == null) {
            return buffer.insert(offset, value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.insert(offset, value);
        postGrowAt(buffer, bufferData, oldLength, offset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_longImpl(StringBuffer buffer, int offset, long value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);

        if (bufferData == null) {
            return buffer.insert(offset, value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.insert(offset, value);
        postGrowAt(buffer, bufferData, oldLength, offset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_floatImpl(StringBuffer buffer, int offset, float value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);

        if (bufferData == null) {
            return buffer.insert(offset, value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.insert(offset, value);
        postGrowAt(buffer, bufferData, oldLength, offset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_doubleImpl(StringBuffer buffer, int offset, double value) {
        TaintData[] bufferData = taintingService.getTaintData(buffer);

        if (bufferData == null) {
            return buffer.insert(offset, value);
        }

        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            ensureCapacityCaller.ensureCapacity(value, buffer);
        }

        buffer.insert(offset, value);
        postGrowAt(buffer, bufferData, oldLength, offset);
        return buffer;
    }

    /**
     * Resolves StringBuffer.repeat(CharSequence, int) by its JVM-style name and descriptor and is
     * called through invoke rather than as an ordinary method call.
     */
    static final MethodAccess<StringBuffer> stringBufferRepeat =
            new MethodAccess<>("java/lang/StringBuffer.repeat(Ljava/lang/CharSequence;I)Ljava/lang/StringBuffer;");

    /**
     * Unlike the append variants there is no fast path: the repeat always runs and the taint check
     * follows it.
     */
    @Override
    protected StringBuffer repeatImpl(StringBuffer buffer, CharSequence cs, int count) {
        final int oldLength = buffer.length();
        final int csLength;
        final TaintData[] csTaintData;
        // A null sequence is counted as the four characters of "null", carrying no taint.
        if (cs == null) {
            csLength = "null".length();
            csTaintData = null;
        } else {
            csLength = cs.length();
            csTaintData = TaintDataUtils.getCharSequenceTaintData(taintingService, cs);
        }

        if (ensureCapacityCaller != null) {
            // The product is formed as a long and clamped so a large count cannot wrap to a
            // negative int, and a negative count counts as 0. Example: count 3 with csLength 4
            // gives 12.
            int appendedLength = (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, count) * csLength);
            ensureCapacityCaller.ensureCapacity(buffer, appendedLength);
        }

        // The buffer returned by the repeat call replaces the local reference, and the rest of the
        // method works on it.
        buffer = stringBufferRepeat.invoke(buffer, cs, count);

        // Read after the repeat; the same array is both the input to builderRepeat and the old
        // value handed to updateTaintData.
        TaintData[] previousTaintData = taintingService.getTaintData(buffer);

        // Example: old length 2, csLength 3, count 2 gives six new characters at positions 2 to 7,
        // and builderRepeat is given csTaintData to fill each three-character block.
        if (taintDataOps.requiresBuilderRepeat(oldLength, previousTaintData, csLength, csTaintData, count)) {
            TaintData[] newTaintData =
                    taintDataOps.builderRepeat(oldLength, previousTaintData, csLength, csTaintData, count);

            taintingService.updateTaintData(buffer, previousTaintData, newTaintData);
        }

        return buffer;
    }

    /**
     * Same lookup as stringBufferRepeat, for the char overload.
     */
    static final MethodAccess<StringBuffer> stringBufferRepeatC =
            new MethodAccess<>("java/lang/StringBuffer.repeat(CI)Ljava/lang/StringBuffer;");

    @Override
    protected StringBuffer repeatImpl(StringBuffer buffer, char c, int count) {
        final int oldLength = buffer.length();

        if (ensureCapacityCaller != null) {
            // One char per repetition, so the added length is simply the count, with negatives
            // counted as 0.
            int appendedLength = Math.max(0, count);
            ensureCapacityCaller.ensureCapacity(buffer, appendedLength);
        }

        buffer = stringBufferRepeatC.invoke(buffer, c, count);

        TaintData[] previousTaintData = taintingService.getTaintData(buffer);

        // Each repetition is one character with no source taint, hence length 1 and null source
        // data.
        if (taintDataOps.requiresBuilderRepeat(oldLength, previousTaintData, 1, null, count)) {
            TaintData[] newTaintData =
                    taintDataOps.builderRepeat(oldLength, previousTaintData, 1, null, count);

            taintingService.updateTaintData(buffer, previousTaintData, newTaintData);
        }

        return buffer;
    }

    /**
     * Same lookup as stringBufferRepeat, for the code point overload.
     */
    static final MethodAccess<StringBuffer> stringBufferRepeatI =
            new MethodAccess<>("java/lang/StringBuffer.repeat(II)Ljava/lang/StringBuffer;");

    @Override
    protected StringBuffer repeatImpl(StringBuffer buffer, int codePoint, int count) {
        final int oldLength = buffer.length();
        // A supplementary code point is written as a surrogate pair. Example: a code point above
        // the BMP repeated 3 times adds 6 chars.
        final int charsLength = CharacterUtils.isBmpCodePoint(codePoint) ? 1 : 2;

        if (ensureCapacityCaller != null) {
            int appendedLength = (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, count) * charsLength);
            ensureCapacityCaller.ensureCapacity(buffer, appendedLength);
        }

        buffer = stringBufferRepeatI.invoke(buffer, codePoint, count);

        TaintData[] previousTaintData = taintingService.getTaintData(buffer);

        if (taintDataOps.requiresBuilderRepeat(oldLength, previousTaintData, charsLength, null, count)) {
            TaintData[] newTaintData =
                    taintDataOps.builderRepeat(oldLength, previousTaintData, charsLength, null, count);

            taintingService.updateTaintData(buffer, previousTaintData, newTaintData);
        }

        return buffer;
    }

    @Override
    protected StringBuffer reverseImpl(StringBuffer buffer) {
        // Named copyTo because the swaps below write into this array in place.
        TaintData[] copyTo = taintingService.getTaintData(buffer);

        // An untainted buffer is reversed by StringBuffer itself.
        if (copyTo == null) {
            return buffer.reverse();
        }

        // When taintDataOps reports that the current array must not be changed in place, a clone
        // is registered as the buffer's taint first, and the swaps then go into the clone.
        if (taintDataOps.requiresCloneForReverse(copyTo)) {
            TaintData[] clonedData = taintDataOps.cloneForReverse(copyTo);
            taintingService.updateTaintData(buffer, copyTo, clonedData);
            copyTo = clonedData;
        }

        // The characters are swapped directly in the buffer's backing array rather than through
        // buffer.reverse(), so each character and its taint entry move in lockstep. The backing
        // array is a char[] when strings are char-coded, otherwise a byte[] in Latin-1 or UTF-16
        // coding. Writing the array bypasses StringBuffer's methods, so its cached toString is
        // dropped first (setLength to the same length does that and nothing else).
        buffer.setLength(buffer.length());
        // The three paths differ only in how a character is read from and written to the backing
        // array.
        if (StringInternals.CHAR_CODED_STRING) {
            return reverseImplChar(buffer, copyTo);
        } else if (StringInternals.isLatin1Coded(buffer)) {
            return reverseImplLatin1(buffer, copyTo);
        } else {
            return reverseImplUtf16(buffer, copyTo);
        }
    }

    /**
     * Swaps char j with char n - j from the middle outward, one two-byte UTF-16 unit at a time,
     * swapping the matching taint entries too. Example: count 5 gives n = 4 and j starting at 1,
     * so it swaps (1, 3) then (0, 4) and leaves index 2 alone; counts 0 and 1 start j at -1 and
     * skip the loop.
     */
    private static StringBuffer reverseImplUtf16(StringBuffer buffer, TaintData[] copyTo) {
        final int count = StringInternals.getCount(buffer);
        final byte[] value = StringInternals.getByteValue(buffer);
        // Set once any swapped char is a surrogate and never cleared, so the repair pass runs only
        // when a pair could have been split.
        boolean hasSurrogate = false;
        for (int n = count - 1, j = (n - 1) >> 1; j >= 0; j--) {
            char temp = StringInternals.getUtf16Char(value, j);
            char temp2 = StringInternals.getUtf16Char(value, n - j);
            if (!hasSurrogate) {
                hasSurrogate = Character.isSurrogate(temp) || Character.isSurrogate(temp2);
            }
            StringInternals.putUtf16Char(value, j, temp2);
            StringInternals.putUtf16Char(value, n - j, temp);

            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }
        // Restore the order of surrogate pairs that the swap above reversed
        if (hasSurrogate) {
            // The bound keeps i + 1 inside the string. A pair that was high, low now reads low,
            // high; when found, both chars and their taint entries are swapped back and i moves
            // past both. Example: "a" + high + low reverses to low + high + "a" and is repaired to
            // high + low + "a".
            for (int i = 0; i < count - 1; ) {
                char c2 = StringInternals.getUtf16Char(value, i);
                if (Character.isLowSurrogate(c2)) {
                    char c1 = StringInternals.getUtf16Char(value, i + 1);
                    if (Character.isHighSurrogate(c1)) {
                        int pairStart = i;
                        StringInternals.putUtf16Char(value, i++, c1);
                        StringInternals.putUtf16Char(value, i, c2);

                        TaintData tempCopy = copyTo[pairStart];
                        copyTo[pairStart] = copyTo[i];
                        copyTo[i] = tempCopy;
                    }
                }
                i++;
            }
        }
        return buffer;
    }

    /**
     * Latin-1 holds one byte per char and has no surrogates, so the plain swap is the whole job
     * and no repair pass is needed.
     */
    private static StringBuffer reverseImplLatin1(StringBuffer buffer, TaintData[] copyTo) {
        final int count = StringInternals.getCount(buffer);
        final byte[] value = StringInternals.getByteValue(buffer);
        for (int n = count - 1, j = (n - 1) >> 1; j >= 0; j--) {
            char temp = StringInternals.getLatin1Char(value, j);
            char temp2 = StringInternals.getLatin1Char(value, n - j);
            StringInternals.putLatin1Char(value, j, temp2);
            StringInternals.putLatin1Char(value, n - j, temp);

            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }
        return buffer;
    }

    /**
     * Same algorithm as the UTF-16 path, working directly on the char[] backing array.
     */
    private static StringBuffer reverseImplChar(StringBuffer buffer, TaintData[] copyTo) {
        final int count = StringInternals.getCount(buffer);
        final char[] value = StringInternals.getCharValue(buffer);
        boolean hasSurrogate = false;
        for (int n = count - 1, j = (n - 1) >> 1; j >= 0; j--) {
            char temp = value[j];
            char temp2 = value[n - j];
            if (!hasSurrogate) {
                hasSurrogate = Character.isSurrogate(temp) || Character.isSurrogate(temp2);
            }
            value[j] = temp2;
            value[n - j] = temp;

            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }
        // Restore the order of surrogate pairs that the swap above reversed
        if (hasSurrogate) {
            for (int i = 0; i < count - 1; ) {
                char c2 = value[i];
                if (Character.isLowSurrogate(c2)) {
                    char c1 = value[i + 1];
                    if (Character.isHighSurrogate(c1)) {
                        int pairStart = i;
                        value[i++] = c1;
                        value[i] = c2;

                        TaintData tempCopy = copyTo[pairStart];
                        copyTo[pairStart] = copyTo[i];
                        copyTo[i] = tempCopy;
                    }
                }
                i++;
            }
        }
        return buffer;
    }

    @Override
    protected String toStringImpl(StringBuffer buffer) {
        // The first read only decides the fast path; the array is read again under the lock so it
        // matches the string built in the same locked step.
        TaintData[] sourceData = taintingService.getTaintData(buffer);

        if (sourceData == null) {
            return buffer.toString();
        }

        String result;

        synchronized (buffer) {
            sourceData = taintingService.getTaintData(buffer);
            result = buffer.toString();

            final int length = result.length();

            // The new String gets only as many entries as it has characters. Example: a 5-char
            // result takes entries 0 to 4.
            if (taintDataOps.requiresSlice(sourceData, length)) {
                taintingService.setTaintDataDeprecated(result, taintDataOps.slice(sourceData, length));
            }
        }

        return result;
    }

    @Override
    protected String substringImpl(StringBuffer buffer, int start, int end) {
        // As in toStringImpl, the unlocked read only chooses the fast path and is repeated under
        // the lock.
        TaintData[] sourceData = taintingService.getTaintData(buffer);

        if (sourceData == null) {
            return buffer.substring(start, end);
        }

        String result;

        synchronized (buffer) {
            sourceData = taintingService.getTaintData(buffer);
            result = buffer.substring(start, end);

            // Example: substring(2, 5) gives a 3-char string whose taint is entries 2 to 4 of the
            // buffer's array.
            if (taintDataOps.requiresSlice(sourceData, start, end)) {
                taintingService.setTaintDataDeprecated(result, taintDataOps.slice(sourceData, start, end));
            }
        }

        return result;
    }

    /**
     * Returns the tainted String from substringImpl, which is itself a CharSequence.
     */
    @Override
    protected CharSequence subSequenceImpl(StringBuffer buffer, int start, int end) {
        return substringImpl(buffer, start, end);
    }

    @Override
    protected String substringImpl(StringBuffer buffer, int start) {
        // Forwards with end set to the current length, read before the call.
        return substring(buffer, start, buffer.length());
    }

    @Override
    protected void setCharAtImpl(StringBuffer buffer, final int offset, char chr) {
        // Read before the write; if offset is out of range setCharAt throws and the taint is left
        // unchanged.
        TaintData[] data = taintingService.getTaintData(buffer);
        buffer.setCharAt(offset, chr);

        // The new char comes with no taint, so the entry at offset is cleared when taintDataOps
        // says it needs to be.
        if (taintDataOps.requiresClearCharAt(data, offset)) {
            taintingService.updateTaintData(buffer, data, taintDataOps.clearCharAt(data, offset));
        }
    }

    @Override
    protected void setLengthImpl(StringBuffer buffer, final int newLength) {
        // Both lengths are measured around the call: shrinking drops trailing entries, growing
        // adds positions for the padding chars, and the capacity is passed along too.
        TaintData[] data = taintingService.getTaintData(buffer);
        final int beforeLength = buffer.length();
        buffer.setLength(newLength);
        final int afterLength = buffer.length();

        if (taintDataOps.requiresSetLength(data, beforeLength, afterLength)) {
            taintingService.updateTaintData(buffer, data,
                    taintDataOps.setLength(data, beforeLength, afterLength, buffer.capacity()));
        }
    }

    @Override
    protected void trimToSizeImpl(StringBuffer buffer) {
        // Only the capacity changes here, so taintDataOps compares the capacities before and
        // after, together with the unchanged length.
        TaintData[] data = taintingService.getTaintData(buffer);
        final int beforeCapacity = buffer.capacity();
        buffer.trimToSize();
        final int newCapacity = buffer.capacity();
        final int length = buffer.length();

        if (taintDataOps.requiresTrim(data, buffer.length(), beforeCapacity, newCapacity)) {
            taintingService.updateTaintData(buffer, data, taintDataOps.trim(data, length, beforeCapacity, newCapacity));
        }
    }

    /**
     * Only taint is copied in this method: end - fromOffset entries from the buffer's taint at
     * fromOffset to the char array's taint at toOffset. Example: getChars(2, 5, arr, 0) copies
     * three entries into arr's positions 0 to 2.
     */
    @Override
    protected void getCharsImpl(StringBuffer from, int fromOffset, int end, char[] to,
                            final int toOffset) {
        if (canTaintPrimitiveArrays) {
            TaintData[] fromData = taintingService.getTaintData(from);
            taintingService.updateTaintData(to, toOffset, fromData, fromOffset, end - fromOffset);
        }
    }

    /**
     * Reads the taint after the delete; the number of removed entries is oldLength - newLength and
     * index is where they started.
     */
    private void postDelete(StringBuffer buffer, int oldLength, int index) {
        TaintData[] data = taintingService.getTaintData(buffer);
        final int newLength = buffer.length();

        if (taintDataOps.requiresDelete(data, oldLength, newLength)) {
            taintingService.updateTaintData(buffer, data, taintDataOps.delete(data, oldLength, newLength, index));
        }
    }

    /**
     * bufferTaint was read before the insert, so it is the array the update replaces; fromStart is
     * the offset in the source taint where the inserted characters begin.
     */
    private void postInsert(StringBuffer buffer, TaintData[] bufferTaint, int oldLength,
                            int offset, TaintData[] from, int fromStart) {
        final int newLength = buffer.length();

        if (taintDataOps.requiresInsert(bufferTaint, oldLength, newLength, from)) {
            taintingService.updateTaintData(buffer, bufferTaint,
                    taintDataOps.insert(bufferTaint, oldLength, newLength, offset, from, fromStart, buffer.capacity()));
        }
    }

    /**
     * Opens newLength - oldLength positions at offset with no source taint, for inserted
     * primitives whose printed form has none.
     */
    private void postGrowAt(StringBuffer buffer, TaintData[] bufferTaint, int oldLength, int offset) {
        final int newLength = buffer.length();

        if (taintDataOps.requiresGrowAt(bufferTaint, oldLength, newLength)) {
            taintingService.updateTaintData(buffer, bufferTaint,
                    taintDataOps.growAt(bufferTaint, oldLength, newLength, offset, buffer.capacity()));
        }
    }

    /**
     * The region from oldLength to the new length takes entries from the source starting at start;
     * the current capacity is passed along with the lengths.
     */
    private void postAppend(StringBuffer buffer, TaintData[] bufferTaint, int oldLength, TaintData[] from, int start) {
        final int newLength = buffer.length();

        if (taintDataOps.requiresAppend(bufferTaint, oldLength, newLength, from)) {
            taintingService.updateTaintData(buffer, bufferTaint,
                    taintDataOps.append(bufferTaint, oldLength, newLength, from, start, buffer.capacity()));
        }
    }

    /**
     * Like postGrowAt with the gap at the old end, for appended primitives and code points.
     */
    private void postGrowAtEnd(StringBuffer buffer, TaintData[] bufferData, int oldLength) {
        final int newLength = buffer.length();

        if (taintDataOps.requiresGrowAtEnd(bufferData, oldLength, newLength)) {
            taintingService.updateTaintData(buffer, bufferData,
                    taintDataOps.growAtEnd(bufferData, oldLength, newLength, buffer.capacity()));
        }
    }
}
