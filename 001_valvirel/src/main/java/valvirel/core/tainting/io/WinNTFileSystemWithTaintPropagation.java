/*
 * Rebuilds Windows paths as java.io.WinNTFileSystem.normalize and resolve do, carrying the taint
 * of each kept character. The static normalize scans for the first spot that needs work (a '/', a
 * doubled backslash past the start, a colon past index 1, or a trailing backslash) and returns the
 * input itself when it finds none. Otherwise the private normalize copies what precedes that
 * offset and rewrites the rest through a TaintedPathBuilder, with normalizePrefix handling drive
 * and UNC prefixes. resolve uses the instance's TaintingService, while normalize calls
 * TaintingService.getInstance().
 */
package valvirel.core.tainting.io;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintingService;

/**
 * java.io.WinNTFileSystem.normalize and resolve, keeping the taint of the characters that remain.
 * A '/' becomes '\' with its own taint; a separator added between parent and child is untainted.
 */
public final class WinNTFileSystemWithTaintPropagation {

    private static final char SLASH = '\\';
    private static final char ALT_SLASH = '/';

    private final TaintingService taintingService;

    public WinNTFileSystemWithTaintPropagation(TaintingService taintingService) {
        this.taintingService = taintingService;
    }

    private static boolean isSlash(char c) {
        return (c == SLASH) || (c == ALT_SLASH);
    }

    private static boolean isLetter(char c) {
        return ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'));
    }

    public static String normalize(String path) {
        final int n = path.length();
        char prev = 0;
        for (int i = 0; i < n; i++) {
            final char c = path.charAt(i);
            if (c == ALT_SLASH) {
                // When a '/' follows a backslash, the rebuild starts one index earlier so the pair
                // collapses into one separator.
                return normalize(path, n, (prev == SLASH) ? i - 1 : i);
            }
            // Requiring i > 1 leaves a leading "\\" alone, since that is a UNC prefix rather than
            // a doubled separator.
            if ((c == SLASH) && (prev == SLASH) && (i > 1)) {
                return normalize(path, n, i - 1);
            }
            // A colon past index 1 cannot be a drive colon, so the whole path is rebuilt from its
            // prefix.
            if ((c == ':') && (i > 1)) {
                return normalize(path, n, 0);
            }
            prev = c;
        }
        if (prev == SLASH) {
            return normalize(path, n, n - 1);
        }
        return path;
    }

    private static String normalize(String path, int len, int off) {
        if (len == 0) {
            return path;
        }
        // Offsets 0 to 2 can fall inside a drive or UNC prefix, so normalizePrefix parses that
        // prefix again from the start.
        if (off < 3) {
            off = 0; // Avoid fencepost cases with UNC pathnames
        }
        final TaintingService taintingService = TaintingService.getInstance();
        final TaintData[] taint = taintingService.getTaintData(path);
        final TaintedPathBuilder sb = new TaintedPathBuilder(taintingService, len + 1);
        int src;
        if (off == 0) {
            src = normalizePrefix(path, taint, len, sb);
        } else {
            src = off;
            sb.append(path, taint, 0, off);
        }
        while (src < len) {
            final int at = src;
            final char c = path.charAt(src++);
            // A run of slashes becomes one backslash carrying the taint of the run's first slash.
            if (isSlash(c)) {
                while ((src < len) && isSlash(path.charAt(src))) {
                    src++;
                }
                if (src == len) {
                    // A trailing slash stays only after a drive, alone, or after a UNC slash.
                    final int sn = sb.length();
                    // For "C:\", normalizePrefix leaves "C:" (sn 2), so the trailing backslash is
                    // kept; after "C:\dir" it is dropped.
                    if (((sn == 2) && (sb.charAt(1) == ':')) || (sn == 0) || ((sn == 1) && isSlash(sb.charAt(0)))) {
                        sb.append(SLASH, path, taint, at);
                    }
                    break;
                }
                sb.append(SLASH, path, taint, at);
            } else {
                sb.append(c, path, taint, at);
            }
        }
        return sb.toTaintedString();
    }

    /**
     * Leading slashes before a drive letter are dropped: "//C:x" yields "C:" and returns 4.
     * Otherwise it restarts at 0, and a leading pair of slashes emits one backslash and returns 1.
     * The main loop then turns the second slash into another backslash, so "//srv" becomes
     * "\\srv".
     */
    private static int normalizePrefix(String path, TaintData[] taint, int len, TaintedPathBuilder sb) {
        int src = 0;
        while ((src < len) && isSlash(path.charAt(src))) {
            src++;
        }
        char c;
        if ((len - src >= 2) && isLetter(c = path.charAt(src)) && path.charAt(src + 1) == ':') {
            sb.append(c, path, taint, src).append(':', path, taint, src + 1);
            src += 2;
        } else {
            src = 0;
            if ((len >= 2) && isSlash(path.charAt(0)) && isSlash(path.charAt(1))) {
                src = 1;
                sb.append(SLASH, path, taint, 0);
            }
        }
        return src;
    }

    /**
     * An empty parent or child returns the other argument itself, with its taint untouched.
     */
    public String resolve(String parent, String child) {
        final int pn = parent.length();
        if (pn == 0) {
            return child;
        }
        final int cn = child.length();
        if (cn == 0) {
            return parent;
        }
        int childStart = 0;
        int parentEnd = pn;
        // A parent like "C:" names a drive-relative directory, so "C:" plus "x" joins to "C:x"
        // with no separator.
        final boolean isDirectoryRelative = pn == 2 && isLetter(parent.charAt(0)) && parent.charAt(1) == ':';
        // One or two leading backslashes of the child are skipped; a child of exactly "\\" returns
        // the parent without its trailing backslash.
        if ((cn > 1) && (child.charAt(0) == SLASH)) {
            childStart = (child.charAt(1) == SLASH) ? 2 : 1;
            if (cn == childStart) { // Child is double slash
                return (parent.charAt(pn - 1) == SLASH) ? new TaintedPathBuilder(taintingService, pn)
                        .append(parent, taintingService.getTaintData(parent), 0, pn - 1).toTaintedString() : parent;
            }
        }
        // The parent's trailing backslash is dropped so that exactly one separator ends up between
        // parent and child.
        if (parent.charAt(pn - 1) == SLASH) {
            parentEnd--;
        }
        final TaintData[] parentTaint = taintingService.getTaintData(parent);
        final TaintData[] childTaint = taintingService.getTaintData(child);
        final TaintedPathBuilder sb = new TaintedPathBuilder(taintingService, parentEnd + cn - childStart + 1);
        sb.append(parent, parentTaint, 0, parentEnd);
        // The separator is appended with no source, so it carries no taint: "a\" plus "b" gives
        // "a\b" with an untainted backslash.
        if (!(child.charAt(childStart) == SLASH || isDirectoryRelative)) {
            sb.append(SLASH, null, null, 0);
        }
        return sb.append(child, childTaint, childStart, cn).toTaintedString();
    }
}
