/*
 * Decorates another TaintStore, forwarding every query and write to it unchanged. After each
 * successful write or update of String, StringBuilder or StringBuffer data, it reports the new
 * data to TaintDebugger.traceUpdate. Reads, capability queries and byte or char array writes are
 * forwarded without any trace.
 */
package valvirel.core.tainting;

public class TracingTaintStore extends TaintStore {
  /**
   * Holds all taint data; this class keeps no state of its own.
   */
  private final TaintStore peer;

  public TracingTaintStore(final TaintStore peer) {
    this.peer = peer;
  }

  @Override
  TaintCapabilities getTaintCapabilities() {
    return peer.getTaintCapabilities();
  }

  @Override
  boolean isStoreUsingObjectHeaderTracing() {
    return peer.isStoreUsingObjectHeaderTracing();
  }

  @Override
  boolean isStringHashcodeTainted() {
    return peer.isStringHashcodeTainted();
  }

  @Override
  boolean isUsingCapacityExpansion() {
    return peer.isUsingCapacityExpansion();
  }

  @Override
  boolean isTainted(final String string) {
    return peer.isTainted(string);
  }

  @Override
  boolean isTainted(final StringBuilder string) {
    return peer.isTainted(string);
  }

  @Override
  boolean isTainted(final StringBuffer string) {
    return peer.isTainted(string);
  }

  @Override
  void setTaintData(final String string, final TaintData[] taintData, final boolean mayTaintHashedStrings) {
    peer.setTaintData(string, taintData, mayTaintHashedStrings);
    // The trace follows the write, so a write that throws is never traced.
    TaintDebugger.traceUpdate(string, taintData);
  }

  @Override
  void setTaintData(final StringBuilder string, final TaintData[] taintData) {
    peer.setTaintData(string, taintData);
    TaintDebugger.traceUpdate(string, taintData);
  }

  @Override
  void updateTaintData(StringBuilder string, TaintData[] oldData, TaintData[] newData) {
    // Only newData is traced; oldData goes to the peer but is not reported.
    peer.updateTaintData(string, oldData, newData);
    TaintDebugger.traceUpdate(string, newData);
  }

  @Override
  void setTaintData(final StringBuffer string, final TaintData[] taintData) {
    peer.setTaintData(string, taintData);
    TaintDebugger.traceUpdate(string, taintData);
  }

  @Override
  void updateTaintData(StringBuffer string, TaintData[] oldData, TaintData[] newData) {
    peer.updateTaintData(string, oldData, newData);
    TaintDebugger.traceUpdate(string, newData);
  }

  @Override
  TaintData[] getTaintData(final String string) {
    return peer.getTaintData(string);
  }

  @Override
  TaintData[] getTaintData(final StringBuilder string) {
    return peer.getTaintData(string);
  }

  @Override
  TaintData[] getTaintData(final StringBuffer string) {
    return peer.getTaintData(string);
  }

  @Override
  int hashCode(String string, int value) {
    return peer.hashCode(string, value);
  }

  @Override
  boolean isTainted(final byte[] bytes) {
    return peer.isTainted(bytes);
  }

  @Override
  TaintData[] getTaintData(final byte[] bytes) {
    return peer.getTaintData(bytes);
  }

  @Override
  void setTaintData(final byte[] bytes, final TaintData[] taintData) {
    // Array writes and range updates are forwarded with no trace.
    peer.setTaintData(bytes, taintData);
  }

  @Override
  void updateTaintData(byte[] bytes, int dataStart, TaintData[] from, int fromStart, int length) {
    peer.updateTaintData(bytes, dataStart, from, fromStart, length);
  }

  @Override
  boolean isTainted(final char[] chars) {
    return peer.isTainted(chars);
  }

  @Override
  TaintData[] getTaintData(final char[] chars) {
    return peer.getTaintData(chars);
  }

  @Override
  void setTaintData(final char[] chars, final TaintData[] taintData) {
    peer.setTaintData(chars, taintData);
  }

  @Override
  void updateTaintData(char[] chars, int dataStart, TaintData[] from, int fromStart, int length) {
    peer.updateTaintData(chars, dataStart, from, fromStart, length);
  }
}
