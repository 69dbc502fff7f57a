/*
 * Removes doubled and trailing slashes from a Unix path as java.io.UnixFileSystem.normalize does,
 * keeping each remaining character's taint. The public normalize finds the first place that needs
 * work and returns the same string when there is none.
 */
package valvirel.core.tainting.io;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintingService;

/**
 * java.io.UnixFileSystem.normalize, keeping the taint of the characters that remain: redundant and
 * trailing slashes are removed.
 */
public final class UnixFileSystemWithTaintPropagation {

    private UnixFileSystemWithTaintPropagation() {
    }

    public static String normalize(String pathname) {
        final int doubleSlash = pathname.indexOf("//");
        if (doubleSlash >= 0) {
            return normalize(pathname, doubleSlash);
        }
        if (pathname.endsWith("/")) {
            return normalize(pathname, pathname.length() - 1);
        }
        return pathname;
    }

    private static String normalize(String pathname, int off) {
        int n = pathname.length();
        // Trailing slashes are trimmed, but never below off; for "/" or "///" off is 0, so n drops
        // to 0.
        while ((n > off) && (pathname.charAt(n - 1) == '/')) {
            n--;
        }
        final TaintingService taintingService = TaintingService.getInstance();
        final TaintData[] taint = taintingService.getTaintData(pathname);
        final TaintedPathBuilder sb = new TaintedPathBuilder(taintingService, Math.max(n, 1));
        if (n == 0) {
            // The root keeps the taint of the first slash.
            return sb.append('/', pathname, taint, 0).toTaintedString();
        }
        // Nothing before off holds a doubled slash, so that prefix is copied with its taint as is.
        sb.append(pathname, taint, 0, off);
        char prevChar = 0;
        for (int i = off; i < n; i++) {
            final char c = pathname.charAt(i);
            // A run of slashes keeps only its first slash, with that slash's taint: "a//b" becomes
            // "a/b", tainted from indices 0, 1 and 3.
            if ((prevChar == '/') && (c == '/')) {
                continue;
            }
            sb.append(c, pathname, taint, i);
            prevChar = c;
        }
        return sb.toTaintedString();
    }
}
