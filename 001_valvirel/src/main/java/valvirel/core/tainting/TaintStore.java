package valvirel.core.tainting;

import valvirel.core.tainting.hashcode.ObjectHeaderHashcodeAccess;
import valvirel.core.tainting.hashcode.ObjectHeaderTraceCache;

/**
 * Where the per-character taint of strings, builders and primitive arrays is kept. The members are
 * package-private: stores are reached only through {@link TaintingService}. The active store is
 * chosen once at start by {@link #create}.
 */
public abstract class TaintStore {

    private static volatile TaintStore active;

    /**
     * Chooses the store: the object-header store when tracking is on and the JVM's header layout
     * is known, otherwise the unsupported store; wrapped by the tracing and self-test stores when
     * their options ask for it. The result becomes the active store.
     */
    static TaintStore create(boolean tracking, TaintingOptions options, boolean trace, boolean test) {
        TaintStore store;
        if (tracking && ObjectHeaderHashcodeAccess.wasInitializationSuccessful()) {
            ObjectHeaderTraceCache.initialize(options);
            store = new ObjectHeaderTaintStore();
        } else {
            store = new UnsupportedTaintStore();
        }
        if (trace) {
            store = new TracingTaintStore(store);
        }
        if (test) {
            store = new TestTaintStore(store);
        }
        active = store;
        return store;
    }

    /**
     * True when the active store keeps taint in the object-header trace cache, which the
     * trampolines' fast checks of object headers rely on.
     */
    public static boolean isUsingObjectHeaderTracing() {
        final TaintStore store = active;
        return store != null && store.isStoreUsingObjectHeaderTracing();
    }

    abstract TaintCapabilities getTaintCapabilities();
    abstract boolean isStoreUsingObjectHeaderTracing();
    abstract boolean isStringHashcodeTainted();
    abstract boolean isUsingCapacityExpansion();

    /**
     * @return the hash code of the string, given the value String.hashCode computed
     */
    abstract int hashCode(String string, int value);

    abstract boolean isTainted(String string);
    abstract boolean isTainted(StringBuilder string);
    abstract boolean isTainted(StringBuffer string);
    abstract boolean isTainted(byte[] bytes);
    abstract boolean isTainted(char[] chars);

    /**
     * A store may decline to taint a string whose hash code is already in use unless
     * canTaintHashedStrings is true.
     */
    abstract void setTaintData(String string, TaintData[] data, boolean canTaintHashedStrings);
    abstract void setTaintData(StringBuilder string, TaintData[] data);
    abstract void setTaintData(StringBuffer string, TaintData[] data);
    abstract void setTaintData(byte[] bytes, TaintData[] data);
    abstract void setTaintData(char[] chars, TaintData[] data);

    abstract TaintData[] getTaintData(String string);
    abstract TaintData[] getTaintData(StringBuilder string);
    abstract TaintData[] getTaintData(StringBuffer string);
    abstract TaintData[] getTaintData(byte[] bytes);
    abstract TaintData[] getTaintData(char[] chars);

    /**
     * Copies length entries of from (null: untainted) into the array's taint at dataStart.
     */
    abstract void updateTaintData(byte[] bytes, int dataStart, TaintData[] from, int fromStart, int length);
    abstract void updateTaintData(char[] chars, int dataStart, TaintData[] from, int fromStart, int length);

    /**
     * Replaces the builder's taint after a change. oldData is the array read before the change:
     * an array changed in place needs no new entry.
     */
    void updateTaintData(StringBuilder string, TaintData[] oldData, TaintData[] newData) {
        if (newData != oldData || newData == null) {
            setTaintData(string, newData);
        }
    }

    void updateTaintData(StringBuffer string, TaintData[] oldData, TaintData[] newData) {
        if (newData != oldData || newData == null) {
            setTaintData(string, newData);
        }
    }
}
