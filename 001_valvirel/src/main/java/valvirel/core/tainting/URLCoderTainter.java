package valvirel.core.tainting;

import java.io.UnsupportedEncodingException;

/**
 * Maps per-character taint across URL (percent) encoding and decoding: every "%XX" triplet a
 * character is encoded to takes that character's taint, "+" takes the taint of its space, other
 * characters are copied one to one; decoding maps back the other way.
 */
public final class URLCoderTainter {

    private static final String FILE_URI_PREFIX = "file://";

    private URLCoderTainter() {
    }

    /**
     * @return the taint of encoded, given the taint of the plain text it was encoded from
     */
    public static TaintData[] propagateTaintingFromPlainToEncode(TaintData[] plainTaint, String plain, String encoded,
            String charsetName) throws UnsupportedEncodingException {
        final TaintData[] result = new TaintData[encoded.length()];
        int i = 0;
        int j = 0;
        while (i < plain.length() && j < encoded.length()) {
            final int codePoint = plain.codePointAt(i);
            final int charCount = Character.charCount(codePoint);
            final TaintData taint = at(plainTaint, i);
            int width = 1;
            if (encoded.charAt(j) == '%' && (codePoint != '%' || encoded.startsWith("%25", j))) {
                width = 3 * encodedLength(codePoint, charsetName);
            }
            for (final int end = Math.min(j + width, result.length); j < end; j++) {
                result[j] = taint;
            }
            i += charCount;
        }
        return result;
    }

    /**
     * @return the taint of decoded, given the taint of the encoded text it was decoded from
     */
    public static TaintData[] propagateTaintingFromEncoded(TaintData[] encodedTaint, String encoded, String decoded,
            String charsetName) throws UnsupportedEncodingException {
        final TaintData[] result = new TaintData[decoded.length()];
        int i = 0;
        int k = 0;
        while (k < decoded.length() && i < encoded.length()) {
            final int codePoint = decoded.codePointAt(k);
            final int width = encoded.charAt(i) == '%' ? 3 * encodedLength(codePoint, charsetName) : 1;
            final TaintData taint = firstTaint(encodedTaint, i, i + width);
            for (int end = k + Character.charCount(codePoint); k < end; k++) {
                result[k] = taint;
            }
            i += width;
        }
        return result;
    }

    /**
     * @return the taint of a "file://" URI made from the path bytes, each byte that is not kept as
     *         it is being encoded to one triplet
     */
    public static TaintData[] propagateTaintFromPathToUri(byte[] path, TaintData[] pathTaint, String uri) {
        final TaintData[] result = new TaintData[uri.length()];
        int j = uri.startsWith(FILE_URI_PREFIX) ? FILE_URI_PREFIX.length() : 0;
        for (int p = 0; p < path.length && j < uri.length(); p++) {
            final int width = uri.charAt(j) == '%' ? 3 : 1;
            for (final int end = Math.min(j + width, result.length); j < end; j++) {
                result[j] = at(pathTaint, p);
            }
        }
        return result;
    }

    /**
     * @return the taint of the path bytes decoded from a "file://" URI
     */
    public static TaintData[] propagateTaintFromUriToPath(String uri, TaintData[] uriTaint, byte[] path) {
        final TaintData[] result = new TaintData[path.length];
        int j = uri.startsWith(FILE_URI_PREFIX) ? FILE_URI_PREFIX.length() : 0;
        for (int p = 0; p < path.length && j < uri.length(); p++) {
            final int width = uri.charAt(j) == '%' ? 3 : 1;
            result[p] = firstTaint(uriTaint, j, j + width);
            j += width;
        }
        return result;
    }

    private static int encodedLength(int codePoint, String charsetName) throws UnsupportedEncodingException {
        return new String(Character.toChars(codePoint)).getBytes(charsetName).length;
    }

    private static TaintData at(TaintData[] taint, int index) {
        return (taint != null && index < taint.length) ? taint[index] : null;
    }

    private static TaintData firstTaint(TaintData[] taint, int from, int to) {
        for (int i = from; i < to; i++) {
            final TaintData t = at(taint, i);
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
