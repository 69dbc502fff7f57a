/*
 * Stands in as a taint store when tainting is unavailable: it reports nothing as tainted, returns
 * null for all taint data, ignores every write and update, and passes hash codes through
 * unchanged. Its capabilities come from TaintCapabilities.none().
 */
package valvirel.core.tainting;

public final class UnsupportedTaintStore extends TaintStore {
  /**
   * Built once when the class loads and shared by every instance.
   */
  private final static TaintCapabilities CAPABILITIES = TaintCapabilities.none();

  @Override
  TaintCapabilities getTaintCapabilities() {
    return CAPABILITIES;
  }

  @Override
  final boolean isStoreUsingObjectHeaderTracing() {
    return false;
  }

  @Override
  final boolean isStringHashcodeTainted() {
    return false;
  }

  @Override
  final boolean isUsingCapacityExpansion() {
    return false;
  }

  /**
   * Simply returns the provided hashcode.
   */
  @Override
  final int hashCode(String string, int value) {
    return value;
  }

  @Override
  final boolean isTainted(final String string) {
    return false;
  }

  @Override
  final boolean isTainted(final StringBuilder string) {
    return false;
  }

  @Override
  final boolean isTainted(final StringBuffer string) {
    return false;
  }

  @Override
  final void setTaintData(final String string, final TaintData[] taintData, final boolean mayTaintHashedStrings) {}

  @Override
  final void setTaintData(final StringBuilder string, final TaintData[] taintData) {}

  @Override
  final void setTaintData(final StringBuffer string, final TaintData[] taintData) {}

  @Override
  final TaintData[] getTaintData(final String string) {
    // Every getTaintData overload here returns null rather than an empty array, in line with
    // isTainted returning false.
    return null;
  }

  @Override
  final TaintData[] getTaintData(final StringBuilder string) {
    return null;
  }

  @Override
  final TaintData[] getTaintData(final StringBuffer string) {
    return null;
  }

  @Override
  final boolean isTainted(final byte[] bytes) {
    return false;
  }

  @Override
  final TaintData[] getTaintData(final byte[] bytes) {
    return null;
  }

  @Override
  final void setTaintData(final byte[] bytes, final TaintData[] taintData) {}

  /**
   * Range updates are dropped like full writes, and no offset or length is checked, so even
   * out-of-range arguments have no effect.
   */
  @Override
  final void updateTaintData(byte[] bytes, int dataStart, TaintData[] from, int fromStart, int length) {

  }

  @Override
  final boolean isTainted(final char[] chars) {
    return false;
  }

  @Override
  final TaintData[] getTaintData(final char[] chars) {
    return null;
  }

  @Override
  final void setTaintData(final char[] chars, final TaintData[] taintData) {}

  @Override
  final void updateTaintData(char[] chars, int dataStart, TaintData[] from, int fromStart, int length) {

  }
}
