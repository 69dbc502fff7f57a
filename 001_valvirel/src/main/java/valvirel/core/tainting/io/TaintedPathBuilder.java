package valvirel.core.tainting.io;

import java.util.Arrays;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintingService;

/**
 * Builds a path string character by character, each character with its taint.
 */
final class TaintedPathBuilder {

    private final TaintingService taintingService;
    private final char[] chars;
    private final TaintData[] taint;
    private int length;

    TaintedPathBuilder(TaintingService taintingService, int capacity) {
        this.taintingService = taintingService;
        this.chars = new char[capacity];
        this.taint = new TaintData[capacity];
    }

    /**
     * Appends c with the taint of source's character at index.
     */
    TaintedPathBuilder append(char c, String source, TaintData[] sourceTaint, int index) {
        chars[length] = c;
        taint[length++] = (sourceTaint != null && index >= 0 && index < sourceTaint.length) ? sourceTaint[index] : null;
        return this;
    }

    /**
     * Appends source's characters from start to end (exclusive) with their taint.
     */
    TaintedPathBuilder append(String source, TaintData[] sourceTaint, int start, int end) {
        for (int i = start; i < end; i++) {
            append(source.charAt(i), source, sourceTaint, i);
        }
        return this;
    }

    int length() {
        return length;
    }

    char charAt(int index) {
        return chars[index];
    }

    /**
     * @return the string built, tainted only when one of its characters is
     */
    String toTaintedString() {
        final String result = new String(chars, 0, length);
        for (int i = 0; i < length; i++) {
            if (taint[i] != null) {
                return taintingService.newTaintedString(result, Arrays.copyOf(taint, length));
            }
        }
        return result;
    }
}
