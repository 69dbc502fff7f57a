/*
 * Stateless static helpers for checking, joining, trimming and cleaning strings. Each method works
 * only on its arguments, except that toLowerCase and replaceAllInAll rewrite the array they are
 * given; the control-character checks delegate to CharacterUtils.isCntrl.
 */
package valvirel.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class StringUtils {
    public static final String BLANK = "";

    /**
     * Any char above 0x7F fails, so a string containing 'é' returns false; an empty string returns
     * true.
     */
    public static boolean isAllASCII(String input) {
        for (int i = 0; i < input.length(); i++) {
            int c = input.charAt(i);
            if (c > 0x7F) {
                return false;
            }
        }

        return true;
    }

    /**
     * The separator is written only before the second and later kept values, so {"a", null, "",
     * "b"} with "," yields "a,b"; nulls and values whose toString is empty are skipped.
     */
    public static <T> String joinNoEmptyValues(T[] components, String separator) {
        StringBuilder builder = new StringBuilder();
        String realSeparator = "";

        for (Object o : components) {
            if (o != null) {
                String str = o.toString();
                if (str.length() != 0) {
                    builder.append(realSeparator).append(str);
                    realSeparator = separator;
                }
            }
        }

        return builder.toString();
    }

    /**
     * A delimiter is added only when the builder already holds text, so leading empty components
     * add none: {"", "b"} with "," gives "b". A null component is appended as "null".
     */
    public static String join(CharSequence delimiter, CharSequence[] components) {
        if (delimiter == null) {
            throw new NullPointerException();
        }

        StringBuilder builder = new StringBuilder();

        for (CharSequence next : components) {
            if (builder.length() > 0) {
                builder.append(delimiter);
            }

            builder.append(next);
        }

        return builder.toString();
    }

    /**
     * Each element is preceded by the separator, and the first separator is cut off afterwards:
     * {"a", null, "b"} with "," builds ",a,,b" and returns "a,,b", so a null keeps an empty slot.
     */
    public static <T> String join(T[] components, String separator) {
        StringBuilder builder = new StringBuilder();

        for (Object o : components) {
            builder.append(separator).append(o == null ? StringUtils.BLANK : o.toString());
        }

        if (builder.length() > 0) {
            builder.delete(0, separator.length());
        }

        return builder.toString();
    }

    /**
     * Copies the collection into an array and joins it with the array rule, so null elements
     * become empty slots.
     */
    public static String join(Collection<?> components, String separator) {
        return StringUtils.join(components.toArray(), separator);
    }

    public static boolean isUnsignedInteger(String str) {
        if (str == null) {
            return false;
        }

        return StringUtils.containsIntegersFrom(str, 0);
    }

    /**
     * One leading sign is allowed but must be followed by digits: "-12" and "+7" pass, while "+"
     * alone and "1-2" fail.
     */
    public static boolean isSignedInteger(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }

        char firstChar = str.charAt(0);
        if ((firstChar != '-') && (firstChar != '+')) {
            return StringUtils.containsIntegersFrom(str, 0);
        }

        if (str.length() == 1) {
            return false;
        }

        return StringUtils.containsIntegersFrom(str, 1);
    }

    /**
     * Character.isDigit accepts any Unicode decimal digit, not only '0' to '9'.
     */
    private static boolean containsIntegersFrom(String str, int offset) {
        int length = str.length();
        for (int i = offset; i < length; i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    public static boolean isNotNullAndNotEmpty(CharSequence text) {
        return !isNullOrEmpty(text);
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * An explicit set of six chars that includes vertical tab (11); isBlank uses
     * Character.isWhitespace instead.
     */
    public static boolean isWhitespace(char c) {
        return c == ' ' || c == '\r' ||
               c == '\f' || c == '\n' ||
               c == '\t' || c == /* \v */ (char) 11;
    }

    public static boolean isNewLine(char c) {
        return c == '\r' || c == '\n';
    }

    /**
     * Strips c from both ends: "xxaxx" with 'x' gives "a", and the start < last bound turns a
     * string made only of c into "".
     */
    public static String trimCharacter(String string, char c) {
        if (StringUtils.isNullOrEmpty(string)) {
            return string;
        }

        int start = 0;
        int last = string.length();

        while ((start < last) && (string.charAt(start) == c)) {
            start++;
        }

        while ((start < last) && (string.charAt(last - 1) == c)) {
            last--;
        }

        return string.substring(start, last);
    }

    /**
     * Counts trailing c from the end: "ab//" with '/' gives "ab"; when nothing trails, the
     * original instance is returned.
     */
    public static String trimSuffixCharacter(String text, char c) {
        if (StringUtils.isNullOrEmpty(text)) {
            return text;
        }

        int countChars = 0;
        int length = text.length();

        while ((countChars < length) && (text.charAt(length - 1 - countChars) == c)) {
            countChars++;
        }

        if (countChars == 0) {
            return text;
        }

        return text.substring(0, length - countChars);
    }

    /**
     * Uses string concatenation, so a null element becomes "null" wrapped in the surrounding
     * string.
     */
    public static List<String> surroundEach(Collection<?> objs, String surroundingString) {
        ArrayList<String> objList = new ArrayList<>(objs.size());

        for (Object obj : objs) {
            objList.add(surroundingString + obj + surroundingString);
        }

        return objList;
    }

    public static boolean isBlank(CharSequence value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return true;
        }

        for (int i = 0; i < value.length(); i++) {
            if (!Character.isWhitespace(value.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns -1 when no letter or digit occurs at or after offset, including when offset is at or
     * past the end.
     */
    public static int indexOfFirstLetterOrDigit(String text, int offset) {
        int length = text.length();
        for (int i = offset; i < length; i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Overwrites each element in place using the default locale's lowercase rules; a null element
     * throws NullPointerException.
     */
    public static void toLowerCase(String[] strings) {
        for (int i = 0; i < strings.length; i++) {
            strings[i] = strings[i].toLowerCase();
        }
    }

    public static boolean containsCntrlCharacters(String str) {
        if (str == null) {
            return false;
        }

        int length = str.length();
        for (int i = 0; i < length; i++) {
            if (CharacterUtils.isCntrl(str.charAt(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Works on a copy of the chars and returns a new string of the same length; null is returned
     * unchanged.
     */
    public static String replaceCntrlCharacters(String str, char replacement) {
        if (str == null) {
            return str;
        }

        char[] content = str.toCharArray();
        int length = content.length;
        for (int i = 0; i < length; i++) {
            if (CharacterUtils.isCntrl(content[i])) {
                content[i] = replacement;
            }
        }

        return new String(content);
    }

    /**
     * Changes the given array and returns the same reference so calls can be chained.
     */
    static String[] replaceAllInAll(String[] texts, char toReplace, char replacement) {
        for (int i = 0; i < texts.length; i++) {
            texts[i] = texts[i].replace(toReplace, replacement);
        }

        return texts;
    }

    /**
     * Cuts at the first occurrence: "key=value" with "=" gives "key"; when the delimiter is
     * absent, or either argument is null or empty, the text is returned whole.
     */
    public static String substringTo(String text, String delimiter) {
        if (StringUtils.isNullOrEmpty(text) || StringUtils.isNullOrEmpty(delimiter)) {
            return text;
        }

        int index = text.indexOf(delimiter);
        if (index > -1) {
            return text.substring(0, index);
        }

        return text;
    }

    /**
     * Removes every char outside the Base64 alphabet and '=' padding, so "ab c\n=" becomes "abc=".
     */
    public static String trimEverythingExceptBase64encoding(String text) {
        return text.replaceAll("[^A-Za-z0-9+/=]", StringUtils.BLANK);
    }

    /**
     * Null counts as length 0.
     */
    public static int length(String text) {
        if (text == null) {
            return 0;
        }

        return text.length();
    }

    /**
     * Each run of whitespace collapses to one space, so "a\t\n b" becomes "a b".
     */
    public static String replaceWhitespacesWithSingleSpace(String value) {
        return value.replaceAll("[\\t\\n\\r\\s]+", " ");
    }
}
