/*
 * Keeps the taint of strings, builders and byte and char arrays by passing each read and write
 * straight to ObjectHeaderTraceCache, holding no state of its own. TaintStore.create builds it
 * only when tracking is on and object-header hash code access initialized, and it calls
 * ObjectHeaderTraceCache.initialize first, so the cache is ready before any call arrives here.
 * TaintingService reaches it through the package-private TaintStore methods, and the tracing or
 * self-test store may wrap it.
 */
package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.tainting.hashcode.ObjectHeaderTraceCache;

/**
 * The real store: taint is kept in the object-header trace cache, keyed by the identity of the
 * tainted object, so String hash codes are left alone. Arrays keep a snapshot, so entries whose
 * value changed since they were tainted read back as untainted.
 */
final class ObjectHeaderTaintStore extends TaintStore {

    /**
     * Primitive arrays can carry taint (first flag), and builders need no capacity growth (second
     * flag), which matches isUsingCapacityExpansion below.
     */
    private static final TaintCapabilities CAPABILITIES = new TaintCapabilities(true, false);

    @Override
    TaintCapabilities getTaintCapabilities() {
        return CAPABILITIES;
    }

    /**
     * When this is the active store, TaintStore.isUsingObjectHeaderTracing reads this to report
     * that taint lives in the trace cache.
     */
    @Override
    boolean isStoreUsingObjectHeaderTracing() {
        return true;
    }

    @Override
    boolean isStringHashcodeTainted() {
        return false;
    }

    @Override
    boolean isUsingCapacityExpansion() {
        return false;
    }

    /**
     * String.hashCode's own result is returned unchanged, so tainting a string never alters its
     * hash and equal strings keep equal hashes.
     */
    @Override
    int hashCode(String string, int value) {
        return value;
    }

    @Override
    boolean isTainted(String string) {
        return ObjectHeaderTraceCache.isTainted(string);
    }

    @Override
    boolean isTainted(StringBuilder string) {
        return ObjectHeaderTraceCache.isTainted(string);
    }

    @Override
    boolean isTainted(StringBuffer string) {
        return ObjectHeaderTraceCache.isTainted(string);
    }

    /**
     * The cache has no separate taint test for arrays, so any non-null taint array read back
     * counts as tainted.
     */
    @Override
    boolean isTainted(byte[] bytes) {
        return ObjectHeaderTraceCache.getTaintData(bytes) != null;
    }

    @Override
    boolean isTainted(char[] chars) {
        return ObjectHeaderTraceCache.getTaintData(chars) != null;
    }

    /**
     * canTaintHashedStrings is ignored: a string with a hash code already in use is tainted as
     * well, which fits hashCode leaving hashes alone.
     */
    @Override
    void setTaintData(String string, TaintData[] data, boolean canTaintHashedStrings) {
        ObjectHeaderTraceCache.setTaintData(string, data);
    }

    @Override
    void setTaintData(StringBuilder string, TaintData[] data) {
        ObjectHeaderTraceCache.setTaintData(string, data);
    }

    @Override
    void setTaintData(StringBuffer string, TaintData[] data) {
        ObjectHeaderTraceCache.setTaintData(string, data);
    }

    /**
     * The snapshot check reads the taint index by index against the array, so longer taint is cut
     * to the array's length.
     */
    @Override
    void setTaintData(byte[] bytes, TaintData[] data) {
        // A 3-byte array given 5 taint entries keeps only the first 3; null taint, or taint no
        // longer than the array, is passed on as it is.
        ObjectHeaderTraceCache.setTaintData(bytes, data != null && data.length > bytes.length ? Arrays.copyOf(data, bytes.length) : data);
    }

    @Override
    void setTaintData(char[] chars, TaintData[] data) {
        ObjectHeaderTraceCache.setTaintData(chars, data != null && data.length > chars.length ? Arrays.copyOf(data, chars.length) : data);
    }

    @Override
    TaintData[] getTaintData(String string) {
        return ObjectHeaderTraceCache.getTaintData(string);
    }

    @Override
    TaintData[] getTaintData(StringBuilder string) {
        return ObjectHeaderTraceCache.getTaintData(string);
    }

    @Override
    TaintData[] getTaintData(StringBuffer string) {
        return ObjectHeaderTraceCache.getTaintData(string);
    }

    @Override
    TaintData[] getTaintData(byte[] bytes) {
        return ObjectHeaderTraceCache.getTaintData(bytes);
    }

    @Override
    TaintData[] getTaintData(char[] chars) {
        return ObjectHeaderTraceCache.getTaintData(chars);
    }

    /**
     * The range copy is left to the cache; no bounds are checked here.
     */
    @Override
    void updateTaintData(byte[] bytes, int dataStart, TaintData[] from, int fromStart, int length) {
        ObjectHeaderTraceCache.updateTaintData(bytes, dataStart, from, fromStart, length);
    }

    @Override
    void updateTaintData(char[] chars, int dataStart, TaintData[] from, int fromStart, int length) {
        ObjectHeaderTraceCache.updateTaintData(chars, dataStart, from, fromStart, length);
    }
}
