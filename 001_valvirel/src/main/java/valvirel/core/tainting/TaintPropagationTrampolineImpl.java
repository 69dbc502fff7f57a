/*
 * Attaches taint data to the results of JDK and library calls that copy, join, escape, encode or
 * decode strings, byte and char arrays, and file paths, so that per-character taint follows each
 * input character to where it lands in the output. Each hook gets the call's input and its
 * computed result, reads the input's taint through TaintingService and writes taint onto the
 * result. TaintDataOperations decides whether a result needs taint and builds the derived arrays,
 * and URLCoderTainter maps taint across URL and URI encodings. Private JDK state such as
 * StringJoiner fields, Matcher positions and UnixPath bytes is read through FieldAccess and
 * MethodAccess handles. Many hooks return the plain result at once when the input carries no
 * taint.
 */
package valvirel.core.tainting;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.tainting.io.UnixFileSystemWithTaintPropagation;
import valvirel.core.tainting.io.WinNTFileSystemWithTaintPropagation;
import valvirel.core.trampolines.TaintPropagationTrampoline;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

public class TaintPropagationTrampolineImpl extends TaintPropagationTrampoline {
    /**
     * Loaded without initialization through the system class loader; each stays null when the
     * class is absent, and the three sun.misc hooks then skip propagation.
     */
    private static final Class<?> BASE64_ENCODER;
    private static final Class<?> BASE64_DECODER;

    private final TaintingService taintingService;
    private final TaintDataOperations taintDataOps;
    /**
     * Instance-bound helper used for WinNT path resolution; normalization uses a static method
     * instead.
     */
    private final WinNTFileSystemWithTaintPropagation winntFileSystemPropagation;

    static {
        Class<?> encoder = null;
        try {
            encoder = Class.forName("sun.misc.BASE64Encoder", false, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            // ignore
        }
        BASE64_ENCODER = encoder;
        Class<?> decoder = null;
        try {
            decoder = Class.forName("sun.misc.BASE64Decoder", false, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            // ignore
        }
        BASE64_DECODER = decoder;
    }

    /**
     * The flag is only passed to the superclass; the services are shared by every hook below.
     */
    public TaintPropagationTrampolineImpl(
            final boolean shouldVerifyClassLoadingHierarchy,
            final TaintingService taintingService,
            final TaintDataOperations taintDataOps) {
        super(shouldVerifyClassLoadingHierarchy);
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;
        this.winntFileSystemPropagation = new WinNTFileSystemWithTaintPropagation(taintingService);
    }

    @Override
    public Object normalizeUnixPath(String pathname) {
        // Untainted input yields Action.NOP, so only tainted paths take the taint-aware
        // normalization.
        if (this.taintingService.isNotTainted(pathname)) {
            return Action.NOP;
        }
        return new ReturnAction(UnixFileSystemWithTaintPropagation.normalize(pathname));
    }

    @Override
    public Object normalizeWinNTPath(String pathname) {
        if (this.taintingService.isNotTainted(pathname)) {
            return Action.NOP;
        }
        return new ReturnAction(WinNTFileSystemWithTaintPropagation.normalize(pathname));
    }

    /**
     * The taint-aware resolve runs when either parent or child is tainted.
     */
    @Override
    protected Object resolveWinNTPath(String parent, String child) {
        if (this.taintingService.isNotTainted(parent) && this.taintingService.isNotTainted(child)) {
            return Action.NOP;
        }
        return new ReturnAction(this.winntFileSystemPropagation.resolve(parent, child));
    }

    @Override
    protected void arraycopyImpl(Object from, int fromOffset, Object to, int toOffset, int length) {
        // Only exact byte[]-to-byte[] and char[]-to-char[] pairs are handled, compared by runtime
        // class; any other array type, or a mixed pair, copies no taint.
        if (byte[].class == from.getClass() && byte[].class == to.getClass()) {
            bytecopyImpl((byte[]) from, fromOffset, (byte[]) to, toOffset, length);
        } else if (char[].class == from.getClass() && char[].class == to.getClass()) {
            charcopyImpl((char[]) from, fromOffset, (char[]) to, toOffset, length);
        }
    }

    private void bytecopyImpl(byte[] from, int fromOffset, byte[] to, int toOffset, int length) {
        // The source's whole taint array is passed with fromOffset, so the service copies the
        // window [fromOffset, fromOffset+length) into the target at toOffset.
        TaintData[] fromData = this.taintingService.getTaintData(from);
        this.taintingService.updateTaintData(to, toOffset, fromData, fromOffset, length);
    }

    private void charcopyImpl(char[] from, int fromOffset, char[] to, int toOffset, int length) {
        TaintData[] fromData = this.taintingService.getTaintData(from);
        this.taintingService.updateTaintData(to, toOffset, fromData, fromOffset, length);
    }

    @Override
    protected byte[] copyOfImpl(byte[] from, int length) {
        // The data copy is made first and the taint is then attached to that same new array.
        byte[] to = Arrays.copyOf(from, length);
        copyOfImpl(from, length, to);
        return to;
    }

    private void copyOfImpl(byte[] from, int length, byte[] to) {
        TaintData[] fromData = this.taintingService.getTaintData(from);
        if (fromData != null) {
            // Arrays.copyOf pads with nulls, so growing a 4-element array to 6 leaves positions 4
            // and 5 untainted; shrinking truncates the taint together with the data.
            TaintData[] toData = Arrays.copyOf(fromData, length);
            this.taintingService.setTaintData(to, toData);
        }
    }

    @Override
    protected char[] copyOfImpl(char[] from, int length) {
        char[] to = Arrays.copyOf(from, length);
        copyOfImpl(from, length, to);
        return to;
    }

    private void copyOfImpl(char[] from, int length, char[] to) {
        TaintData[] fromData = this.taintingService.getTaintData(from);
        // Untainted sources (null taint) leave the copy with no taint set at all.
        if (fromData != null) {
            TaintData[] toData = Arrays.copyOf(fromData, length);
            this.taintingService.setTaintData(to, toData);
        }
    }

    @Override
    protected byte[] copyOfRangeImpl(byte[] from, int fromStart, int fromEnd) {
        byte[] to = Arrays.copyOfRange(from, fromStart, fromEnd);
        copyOfImpl(from, fromStart, fromEnd, to);
        return to;
    }

    private void copyOfImpl(byte[] from, int fromStart, int fromEnd, byte[] to) {
        TaintData[] fromData = this.taintingService.getTaintData(from);
        if (fromData != null) {
            // The taint window uses the same bounds as the data, e.g. fromStart 2 and fromEnd 5
            // take taint entries 2, 3 and 4; entries past the source's end become null.
            TaintData[] toData = Arrays.copyOfRange(fromData, fromStart, fromEnd);
            this.taintingService.setTaintData(to, toData);
        }
    }

    @Override
    protected char[] copyOfRangeImpl(char[] from, int fromStart, int fromEnd) {
        char[] to = Arrays.copyOfRange(from, fromStart, fromEnd);
        copyOfImpl(from, fromStart, fromEnd, to);
        return to;
    }

    private void copyOfImpl(char[] from, int fromStart, int fromEnd, char[] to) {
        TaintData[] fromData = this.taintingService.getTaintData(from);
        if (fromData != null) {
            TaintData[] toData = Arrays.copyOfRange(fromData, fromStart, fromEnd);
            this.taintingService.setTaintData(to, toData);
        }
    }

    /**
     * Reflective handles on StringJoiner's private state, used to rebuild the joined string's
     * layout from its parts.
     */
    private static final FieldAccess<String[]> ELTS_FIELD_ACCESS = new FieldAccess<String[]>("java/util/StringJoiner.elts");
    private static final FieldAccess<Integer> SIZE_FIELD_ACCESS = new FieldAccess<Integer>("java/util/StringJoiner.size");
    private static final FieldAccess<String> PREFIX_FIELD_ACCESS = new FieldAccess<String>("java/util/StringJoiner.prefix");
    private static final FieldAccess<String> DELIMITER_FIELD_ACCESS = new FieldAccess<String>("java/util/StringJoiner.delimiter");
    private static final FieldAccess<String> SUFFIX_FIELD_ACCESS = new FieldAccess<String>("java/util/StringJoiner.suffix");

    @Override
    protected String stringJoiner_toStringImpl(Object stringJoiner, String result) {
        // When the private field cannot be reached, the joined string is returned with no taint.
        if (!ELTS_FIELD_ACCESS.isSupported()) {
            return result;
        }
        String[] elements = ELTS_FIELD_ACCESS.getObject(stringJoiner);
        // No stored elements means nothing in the output can carry element taint.
        if (elements == null || elements.length == 0) {
            return result;
        }
        boolean isAnyElementTainted = false;
        // Only the first size slots of elts hold added elements, since the array can have spare
        // capacity; the scan stops at the first tainted element.
        final int size = SIZE_FIELD_ACCESS.getInt(stringJoiner);
        for (int i = 0; i < size; ++i) {
            isAnyElementTainted = this.taintingService.isTainted(elements[i]);
            if (isAnyElementTainted) {
                break;
            }
        }
        // Prefix, suffix and delimiter taint alone does not trigger the rebuild; at least one
        // element must be tainted.
        if (!isAnyElementTainted) {
            return result;
        }

        // The parts in the order they stand in result: the prefix, the elements between
        // delimiters, the suffix.
        final String[] parts = new String[2 * size + 1];
        parts[0] = PREFIX_FIELD_ACCESS.getString(stringJoiner);
        // With size 3 the array has 7 slots: prefix, e0, delim, e1, delim, e2, suffix; the suffix
        // always sits in the last slot.
        parts[2 * size] = SUFFIX_FIELD_ACCESS.getString(stringJoiner);
        final String delimiter = DELIMITER_FIELD_ACCESS.getString(stringJoiner);
        for (int i = 0; i < size; ++i) {
            parts[2 * i + 1] = elements[i];
            // The slot before the first element is the prefix, so delimiters fill only the even
            // slots 2, 4, … between elements.
            if (i > 0) {
                parts[2 * i] = delimiter;
            }
        }
        // One taint array per part, null for untainted parts, kept aligned with parts by index.
        TaintData[][] partsTaintData = new TaintData[parts.length][];
        for (int i = 0; i < parts.length; ++i) {
            partsTaintData[i] = this.taintingService.getTaintData(parts[i]);
        }
        // The joined string is rebuilt with taint only when taintDataOps says the parts' taint
        // must be concatenated over result's length.
        if (this.taintDataOps.requiresConcat(partsTaintData, parts, result.length())) {
            return this.taintingService.newTaintedString(result, this.taintDataOps.concat(partsTaintData, parts, result.length()));
        }
        return result;
    }

    /**
     * Handles on Matcher's private append position and parent pattern and on Pattern's
     * name-to-group-number map, needed to replay replacement syntax.
     */
    private static final FieldAccess Matcher_lastAppendPosition = new FieldAccess<Object>(BuiltInSelfTest.TAINTING, "java/util/regex/Matcher.lastAppendPosition");
    private static final FieldAccess Matcher_parentPattern = new FieldAccess<Object>(BuiltInSelfTest.TAINTING, "java/util/regex/Matcher.parentPattern");
    private static final MethodAccess Pattern_namedGroups = new MethodAccess<Map<String, Integer>>(BuiltInSelfTest.TAINTING, "java/util/regex/Pattern.namedGroups()Ljava/util/Map;");

    @Override
    protected Object appendReplacementImpl(Matcher matcher, StringBuffer sb, String replacement) {
        // A replacement without taint takes the plain JDK call, leaving any existing taint on the
        // buffer to that call.
        TaintData[] replacementTaint = this.taintingService.getTaintData(replacement);
        if (replacementTaint == null) {
            return matcher.appendReplacement(sb, replacement);
        }
        // Both values must be read before appendReplacement, which appends the text between the
        // previous append position and the match start, then the expanded replacement, and moves
        // the append position past the match.
        int oldLength = sb.length();
        // Example: buffer length 5, last append position 2 and match start 6 give 4 intervening
        // characters, so the replacement's output begins at buffer index 9.
        int interveningTextLength = matcher.start() - Matcher_lastAppendPosition(matcher);
        matcher.appendReplacement(sb, replacement);
        TaintData[] resultData = this.taintingService.getTaintData(sb);
        // An untainted buffer only gets a fresh taint array when taintDataOps allows it for the
        // current length; the capacity is passed along with the length.
        if (resultData == null && this.taintDataOps.shouldPropagateRegexReplacementTaint(sb.length())) {
            resultData = this.taintDataOps.allocatePropagateRegexReplacementTaint(sb.length(), sb.capacity());
        }

        if (resultData != null) {
            // Taint is written only over the replacement's output; earlier buffer positions keep
            // what they had.
            propagateReplacementTaint(resultData, oldLength + interveningTextLength, replacement, replacementTaint, matcher);
            this.taintingService.updateTaintData(sb, replacementTaint, resultData);
        }
        return matcher;
    }

    @Override
    protected Object appendReplacementImpl(Matcher matcher, StringBuilder sb, String replacement) {
        TaintData[] replacementTaint = this.taintingService.getTaintData(replacement);
        if (replacementTaint == null) {
            // The StringBuilder overload of appendReplacement is called reflectively through a
            // MethodAccess handle.
            return Matcher_appendReplacementStringBuilder.invoke(matcher, sb, replacement);
        }
        int oldLength = sb.length();
        int interveningTextLength = matcher.start() - Matcher_lastAppendPosition(matcher);
        Matcher_appendReplacementStringBuilder.invoke(matcher, sb, replacement);
        TaintData[] resultData = this.taintingService.getTaintData(sb);
        if (resultData == null && this.taintDataOps.shouldPropagateRegexReplacementTaint(sb.length())) {
            resultData = this.taintDataOps.allocatePropagateRegexReplacementTaint(sb.length(), sb.capacity());
        }

        if (resultData != null) {
            propagateReplacementTaint(resultData, oldLength + interveningTextLength, replacement, replacementTaint, matcher);
            this.taintingService.updateTaintData(sb, replacementTaint, resultData);
        }
        return matcher;
    }

    /**
     * Replays the replacement syntax that appendReplacement uses so each output character gets the
     * right taint: dataPtr moves through the buffer's taint array while replacementPtr moves
     * through the replacement text.
     */
    private void propagateReplacementTaint(final TaintData[] data, final int replacementStart, final String replacement, final TaintData[] replacementTaint, final Matcher matcher) {
        int dataPtr = replacementStart;
        int replacementPtr = 0;
        while (replacementPtr < replacement.length()) {
            char nextChar = replacement.charAt(replacementPtr);
            switch (nextChar) {
                // A group reference expands to the group's matched text, whose taint is already in
                // the buffer, so only dataPtr moves.
                case '$':
                    groupReference:
                    {
                        replacementPtr++;
                        char groupChar = replacement.charAt(replacementPtr);
                        int refNum;
                        if (groupChar == '{') {
                            // named group
                            int start = replacementPtr + 1;
                            replacementPtr += 2;
                            while (replacement.charAt(replacementPtr) != '}') {
                                replacementPtr++;
                            }
                            String groupName = replacement.substring(start, replacementPtr);
                            Pattern pattern = Matcher_parentPattern(matcher);
                            replacementPtr += 1;
                            // The name resolves to a group number through the pattern's
                            // named-group map.
                            refNum = Pattern_namedGroups(pattern).get(groupName);
                        } else {
                            // Digits are taken greedily while the number still names an existing
                            // group; with groupCount 3, "$12" reads group 1 and leaves '2' as a
                            // literal.
                            int maybeRefNum = groupChar - '0';
                            replacementPtr++;
                            while (replacementPtr < replacement.length()) {
                                char maybeDigit = replacement.charAt(replacementPtr);
                                if (maybeDigit < '0' || maybeDigit > '9') {
                                    break;
                                }
                                int newRefNum = 10 * maybeRefNum + (maybeDigit - '0');
                                if (matcher.groupCount() < newRefNum) {
                                    break;
                                }
                                maybeRefNum = newRefNum;
                                replacementPtr++;
                            }
                            refNum = maybeRefNum;
                        }
                        int start = matcher.start(refNum);
                        int end = matcher.end(refNum);
                        // An unmatched group contributes no characters, so dataPtr stays where it
                        // is.
                        if (start == -1 || end == -1) {
                            // group is not captured
                            break groupReference;
                        }
                        // the group's text keeps its own taint, so it is skipped
                        dataPtr += end - start;
                    };
                    // Reached after either leaving the labeled block or finishing the skip, and
                    // exits the switch.
                    break;
                case '\\':
                    // An escaped character outputs only the character after the backslash, so that
                    // character's taint goes to one output slot and the backslash's taint is
                    // dropped.
                    data[dataPtr++] = replacementTaint[replacementPtr + 1];
                    replacementPtr += 2;
                    break;
                default:
                    // Any other character is copied one to one with its taint.
                    data[dataPtr++] = replacementTaint[replacementPtr++];
                    break;
            }
        }
    }

    private static Pattern Matcher_parentPattern(Matcher matcher) {
        return (Pattern) Matcher_parentPattern.getObject(matcher);
    }

    private static int Matcher_lastAppendPosition(Matcher matcher) {
        return Matcher_lastAppendPosition.getInt(matcher);
    }

    private static Map<String, Integer> Pattern_namedGroups(Pattern pattern) {
        return (Map<String, Integer>) Pattern_namedGroups.invoke(pattern);
    }

    /**
     * Reflective handle for the appendReplacement overload that takes a StringBuilder.
     */
    private static final MethodAccess<?> Matcher_appendReplacementStringBuilder = new MethodAccess<Object>(BuiltInSelfTest.TAINTING, "java/util/regex/Matcher.appendReplacement(Ljava/lang/StringBuilder;Ljava/lang/String;)Ljava/util/regex/Matcher;");

    @Override
    protected Object quoteReplacementImplAction(String s) {
        return new ReturnAction(quoteReplacementImpl(s));
    }

    /**
     * Builds the same text as Matcher.quoteReplacement, putting a backslash before each '\\' and
     * '$', and gives the result matching taint.
     */
    final String quoteReplacementImpl(String replacementString) {
        // The first pass sizes the output: "a$b" has one special character, so resultSize is 4 and
        // the output is "a\$b".
        int resultSize = replacementString.length();
        for (int i = 0; i < replacementString.length(); ++i) {
            char c = replacementString.charAt(i);
            if ((c == '\\') || (c == '$')) {
                ++resultSize;
            }
        }
        // Without special characters the input is returned as is, keeping its taint.
        if (resultSize == replacementString.length()) {
            return replacementString;
        }

        char[] resultData = new char[resultSize];
        int rptr = 0;
        for (int i = 0; i < replacementString.length(); ++i) {
            char c = replacementString.charAt(i);
            if ((c == '\\') || (c == '$')) {
                resultData[rptr++] = '\\';
            }
            resultData[rptr++] = c;
        }

        TaintData[] originalTaint = this.taintingService.getTaintData(replacementString);
        // The taint loop below runs only when taintDataOps reports that the input's taint must be
        // expanded to the longer result; otherwise an untainted copy is returned.
        if (!this.taintDataOps.requiresExpandForMatcherQuoteReplacement(originalTaint, resultSize)) {
            return new String(resultData);
        }
        TaintData[] resultTaint = new TaintData[resultSize];
        int resultPointer = 0;
        for (int i = 0; i < replacementString.length(); ++i) {
            char c = replacementString.charAt(i);
            TaintData charTaint = originalTaint[i];
            // The inserted backslash takes the taint of the character it escapes, so both output
            // slots carry that character's taint.
            if (c == '\\' || c == '$') {
                resultTaint[resultPointer++] = charTaint;
            }
            resultTaint[resultPointer++] = charTaint;
        }
        return this.taintingService.newTaintedString(resultData, resultTaint);
    }

    /**
     * Input is the plain text and result the encoder's output; the taint mapping from plain to
     * encoded characters comes from URLCoderTainter.
     */
    @Override
    protected String URLEncoder_encodeImpl(String plainText, String encoding, String encodedText) {
        final TaintData[] plainInputTaintData = this.taintingService.getTaintData(plainText);
        if (null == plainInputTaintData || plainInputTaintData.length == 0) {
            return encodedText;
        }

        // Equal text means no character changed, so returning the tainted input keeps each taint
        // entry on its own character.
        if (plainText.equals(encodedText)) {
            return plainText;
        }

        // A mapping failure is passed to the self-test's failIfEnabled; when that call returns,
        // the encoded text goes back with no taint.
        try {
            TaintData[] encodedTextTaintData = URLCoderTainter.propagateTaintingFromPlainToEncode(plainInputTaintData, plainText, encodedText, encoding);
            return this.taintingService.newTaintedString(encodedText, encodedTextTaintData);
        } catch (Exception failed) {
            BuiltInSelfTest.TAINTING.failIfEnabled(failed);
        }
        return encodedText;
    }


    /**
     * Mirror of the encode hook: taint is mapped from the encoded input onto the decoded output.
     */
    @Override
    protected String URLDecoder_decodeImpl(String encodedText, String encoding, String decodedText) {
        final TaintData[] encodedTextTaintData = this.taintingService.getTaintData(encodedText);
        if (null == encodedTextTaintData || encodedTextTaintData.length == 0) {
            return decodedText;
        }

        if (encodedText.equals(decodedText)) {
            return encodedText;
        }

        try {
            TaintData[] newTaintData = URLCoderTainter.propagateTaintingFromEncoded(encodedTextTaintData, encodedText, decodedText, encoding);
            return this.taintingService.newTaintedString(decodedText, newTaintData);
        } catch (Exception failed) {
            BuiltInSelfTest.TAINTING.failIfEnabled(failed);
        }
        return decodedText;
    }

    @Override
    protected String ParseUtil_encodePathImpl(String plainText, boolean flag, String encodedText) {
        final TaintData[] plainInputTaintData = this.taintingService.getTaintData(plainText);
        if (null == plainInputTaintData || plainInputTaintData.length == 0) {
            return encodedText;
        }

        if (plainText.equals(encodedText)) {
            return plainText;
        }

        try {
            // This path encoding always maps with UTF-8 as the charset.
            TaintData[] encodedTextTaintData = URLCoderTainter.propagateTaintingFromPlainToEncode(plainInputTaintData, plainText, encodedText, "UTF-8");
            return this.taintingService.newTaintedString(encodedText, encodedTextTaintData);
        } catch (Exception failed) {
            BuiltInSelfTest.TAINTING.failIfEnabled(failed);
        }
        return encodedText;
    }

    @Override
    protected String ParseUtil_decodeImpl(String encodedText, String decodedText) {
        final TaintData[] encodedTextTaintData = this.taintingService.getTaintData(encodedText);
        if (null == encodedTextTaintData || encodedTextTaintData.length == 0) {
            return decodedText;
        }

        if (encodedText.equals(decodedText)) {
            return encodedText;
        }

        try {
            TaintData[] newTaintData = URLCoderTainter.propagateTaintingFromEncoded(encodedTextTaintData, encodedText, decodedText, "UTF-8");
            return this.taintingService.newTaintedString(decodedText, newTaintData);
        } catch (Exception failed) {
            BuiltInSelfTest.TAINTING.failIfEnabled(failed);
        }
        return decodedText;
    }

    /**
     * Each Base64 hook passes the input's taint to a shared helper and returns the given result
     * object, whose taint may have been set in place.
     */
    @Override
    protected byte[] ApacheBase64_encodeBase64Impl(byte[] inputData, byte[] returnData) {
        propagateBase64EncodingTaintData(returnData, this.taintingService.getTaintData(inputData));
        return returnData;
    }

    @Override
    protected byte[] ApacheBase64_decodeBase64Impl(byte[] inputData, byte[] returnData) {
        propagateBase64DecodingTaintData(returnData, this.taintingService.getTaintData(inputData));
        return returnData;
    }

    @Override
    protected byte[] JavaBase64_encodeImpl(byte[] inputData, byte[] returnData) {
        propagateBase64EncodingTaintData(returnData, this.taintingService.getTaintData(inputData));
        return returnData;
    }

    @Override
    protected String JavaBase64_encodeToStringImpl(byte[] inputData, String returnData) {
        propagateBase64EncodingTaintData(returnData, this.taintingService.getTaintData(inputData));
        return returnData;
    }

    @Override
    protected byte[] JavaBase64_decodeImpl(byte[] inputData, byte[] returnData) {
        propagateBase64DecodingTaintData(returnData, this.taintingService.getTaintData(inputData));
        return returnData;
    }

    /**
     * The String-input decode reads taint from the String instead of a byte array.
     */
    @Override
    protected byte[] JavaBase64_decodeImpl(String inputData, byte[] returnData) {
        propagateBase64DecodingTaintData(returnData, this.taintingService.getTaintData(inputData));
        return returnData;
    }

    @Override
    protected String JavaBASE64Encoder_encodeImpl(Object thisRef, byte[] inputData, String returnData) {
        // Only instances of the sun.misc Base64 encoder class get taint; other receivers, or a
        // missing class, return the result untouched.
        if (thisRef != null && BASE64_ENCODER != null && BASE64_ENCODER.isAssignableFrom(thisRef.getClass())) {
            propagateBase64EncodingTaintData(returnData, this.taintingService.getTaintData(inputData));
        }
        return returnData;
    }

    @Override
    protected String JavaBASE64Encoder_encodeBufferImpl(Object thisRef, byte[] inputData, String returnData) {
        if (thisRef != null && BASE64_ENCODER != null && BASE64_ENCODER.isAssignableFrom(thisRef.getClass())) {
            propagateBase64EncodingTaintData(returnData, this.taintingService.getTaintData(inputData));
        }
        return returnData;
    }

    /**
     * Same receiver check against the sun.misc decoder class.
     */
    @Override
    protected byte[] JavaBASE64Decoder_decodeBufferImpl(Object thisRef, String inputData, byte[] returnData) {
        if (thisRef != null && BASE64_DECODER != null && BASE64_DECODER.isAssignableFrom(thisRef.getClass())) {
            propagateBase64DecodingTaintData(returnData, this.taintingService.getTaintData(inputData));
        }
        return returnData;
    }

    @Override
    protected String DefaultEncoder_encodeForSQLImpl(String input, String returnData) {
        // When the encoder returns the very same instance, it already holds the input's taint, so
        // no copy is made.
        if (input != null && returnData != null && input != returnData) {
            TaintData[] data = this.taintingService.getTaintData(input);
            // Taint is spread over the output length by taintDataOps' fuzzy copy, since escaping
            // can change the length.
            if (this.taintDataOps.requiresFuzzyCopy(data, returnData.length())) {
                returnData = taintingService.newTaintedString(returnData, this.taintDataOps.fuzzyCopy(data, returnData.length()));
            }
        }
        return returnData;
    }

    @Override
    public void UnixPath_encode(final String input, final byte[] result) {
        final TaintData[] fromData = this.taintingService.getTaintData(input);
        // The encoded path bytes get taint in place; nothing is returned.
        if ((result != null) && this.taintDataOps.requiresFuzzyCopy(fromData, result.length)) {
            this.taintingService.setTaintData(result, this.taintDataOps.fuzzyCopy(fromData, result.length));
        }
    }

    @Override
    public String Util_toString(byte[] data, final String result) {
        final TaintData[] fromData = this.taintingService.getTaintData(data);
        // A null result, or one taintDataOps says needs no taint, is returned unchanged.
        if ((result == null) || !this.taintDataOps.requiresFuzzyCopy(fromData, result.length())) {
            return result;
        }

        return this.taintingService.newTaintedString(result, this.taintDataOps.fuzzyCopy(fromData, result.length()));
    }

    /**
     * Handles on the private byte array of a UnixPath and the cached string of a URI.
     */
    FieldAccess<byte[]> SUN_NIO_FS_UNIX_PATH = new FieldAccess<byte[]>(BuiltInSelfTest.NET, "sun/nio/fs/UnixPath.path");
    FieldAccess<String> JAVA_NET_URI_STRING = new FieldAccess<String>(BuiltInSelfTest.NET, "java/net/URI.string");

    @Override
    public void UnixUriUtils_toUri(final Object unixPath, final URI result) {
        // Untainted path bytes leave the URI unchanged.
        final byte[] path = SUN_NIO_FS_UNIX_PATH.getObject(unixPath);
        final TaintData[] taintData = this.taintingService.getTaintData(path);
        if (null == taintData) {
            return;
        }

        String uri = JAVA_NET_URI_STRING.getObject(result);
        final TaintData[] toData = URLCoderTainter.propagateTaintFromPathToUri(path, taintData, uri);
        uri = this.taintingService.newTaintedString(uri, toData);
        // The URI's private string field is overwritten with a tainted copy of the same text, so
        // later reads of that field see the taint.
        JAVA_NET_URI_STRING.setString(result, uri);
    }

    @Override
    public void UnixUriUtils_fromUri(final URI uri, final Object unixPath) {
        final String uriString = uri.toString();
        if (!uriString.startsWith("file:///")) {
            return;
        }

        final TaintData[] taintData = this.taintingService.getTaintData(uriString);
        if (taintData == null) {
            return;
        }

        final byte[] path = SUN_NIO_FS_UNIX_PATH.getObject(unixPath);
        final TaintData[] pathTaintData = URLCoderTainter.propagateTaintFromUriToPath(uriString, taintData, path);
        // Taint is attached to the UnixPath's own byte array, changing the path object in place.
        this.taintingService.setTaintData(path, pathTaintData);
    }

    @Override
    protected String springStringUtils_uriDecode(String encoded, Object charset, String result) {
        final TaintData[] encodedTextTaintData = this.taintingService.getTaintData(encoded);
        if (null == encodedTextTaintData || encodedTextTaintData.length == 0) {
            return result;
        }

        if (encoded.equals(result)) {
            return encoded;
        }

        try {
            // The charset argument is cast to Charset; a wrong type throws inside the try and
            // lands in the self-test report.
            String encoding = ((Charset) charset).name();
            TaintData[] newTaintData = URLCoderTainter.propagateTaintingFromEncoded(encodedTextTaintData, encoded, result, encoding);
            return this.taintingService.newTaintedString(result, newTaintData);
        } catch (Exception failed) {
            BuiltInSelfTest.TAINTING.failIfEnabled(failed);
        }
        return result;
    }

    @Override
    protected String springStringUtils_deleteAny(String inString, String charsToDelete, String result) {
        // The same instance means nothing was deleted, and an empty result has no characters to
        // taint.
        if (inString == result || result == null || result.length() == 0) {
            return result;
        }

        TaintData[] taint = this.taintingService.getTaintData(inString);
        if (taint == null || taint.length == 0) {
            return result;
        }

        // Each character of inString that is not deleted moves to the next result slot, e.g.
        // "a-b-c" with "-" deleted gives "abc" with taint entries 0, 2 and 4.
        int resultIndex = 0;
        final TaintData[] resultTaint = new TaintData[result.length()];
        for (int i = 0; i < inString.length(); ++i) {
            char c = inString.charAt(i);
            if (charsToDelete.indexOf(c) == -1) {
                resultTaint[resultIndex++] = taint[i];
            }
        }
        return this.taintingService.newTaintedString(result, resultTaint);
    }

    @Override
    protected CharSequence springStringUtils_trimAllWhitespace(CharSequence str, CharSequence result) {
        if (str == result || result == null || result.length() == 0) {
            return result;
        }

        // The input may be any CharSequence, so its taint is read through TaintDataUtils.
        TaintData[] taint = TaintDataUtils.getCharSequenceTaintData(this.taintingService, str);
        if (taint == null || taint.length == 0) {
            return result;
        }

        int resultIndex = 0;
        final TaintData[] resultTaint = new TaintData[result.length()];
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            // Non-whitespace characters keep their order, so the k-th kept character's taint goes
            // to result slot k.
            if (!Character.isWhitespace(c)) {
                resultTaint[resultIndex++] = taint[i];
            }
        }

        // Strings get a new tainted copy, while StringBuilder and StringBuffer take the taint in
        // place; any other CharSequence type is returned with no taint.
        final Class<?> resultClass = result.getClass();
        if (resultClass == String.class) {
            return this.taintingService.newTaintedString((String) result, resultTaint);
        }
        if (resultClass == StringBuilder.class) {
            this.taintingService.setTaintData((StringBuilder) result, resultTaint);
            return result;
        }
        if (resultClass == StringBuffer.class) {
            this.taintingService.setTaintData((StringBuffer) result, resultTaint);
            return result;
        }
        return result;
    }

    /**
     * Sets taint on the encoded bytes only when taintDataOps reports it is needed for the target's
     * length; the same pattern holds for decoding and for String targets.
     */
    private void propagateBase64EncodingTaintData(final byte[] target, final TaintData[] data) {
        if (target != null && this.taintDataOps.requiresCloneForBase64Encoding(data, target.length)) {
            this.taintingService.setTaintData(target, this.taintDataOps.clonesForBase64Encoding(data, target.length));
        }
    }

    private void propagateBase64DecodingTaintData(final byte[] target, final TaintData[] data) {
        if (target != null && this.taintDataOps.requiresCloneForBase64Decoding(data, target.length)) {
            this.taintingService.setTaintData(target, this.taintDataOps.clonesForBase64Decoding(data, target.length));
        }
    }

    private void propagateBase64EncodingTaintData(final String target, final TaintData[] data) {
        if (target != null && this.taintDataOps.requiresCloneForBase64Encoding(data, target.length())) {
            // String targets cannot be replaced here, since the caller returns the same instance,
            // so taint is set on the existing String.
            this.taintingService.setTaintDataDeprecated(target, this.taintDataOps.clonesForBase64Encoding(data, target.length()));
        }
    }
}
