/*
 * Wraps another TaintStore for self-testing and forwards every call to it. Each data method turns
 * any Throwable from the wrapped store into the exception built by TaintDebugger.testFailed. The
 * full-data setters for String, StringBuilder and StringBuffer also read the data back and check
 * that the wrapped store returns the very array it was given.
 */
package valvirel.core.tainting;

final class TestTaintStore extends TaintStore {
  /**
   * Every call is forwarded to this store, which is fixed at construction.
   */
  final TaintStore taintImpl;

  TestTaintStore(TaintStore impl) {
    this.taintImpl = impl;
  }

  /**
   * Capability and configuration queries pass through without the exception wrapping that the data
   * methods use.
   */
  @Override
  TaintCapabilities getTaintCapabilities() {
    return taintImpl.getTaintCapabilities();
  }

  @Override
  final boolean isStoreUsingObjectHeaderTracing() {
    return taintImpl.isStoreUsingObjectHeaderTracing();
  }

  @Override
  final boolean isStringHashcodeTainted() {
    return taintImpl.isStringHashcodeTainted();
  }

  @Override
  final boolean isUsingCapacityExpansion() {
    return taintImpl.isUsingCapacityExpansion();
  }

  @Override
  final int hashCode(String string, int value) {
    // Checked and unchecked throwables alike are converted by testFailed and rethrown.
    try {
      return taintImpl.hashCode(string, value);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  final boolean isTainted(String string) {
    try {
      return taintImpl.isTainted(string);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  final boolean isTainted(StringBuilder string) {
    try {
      return taintImpl.isTainted(string);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  final boolean isTainted(StringBuffer string) {
    try {
      return taintImpl.isTainted(string);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  /**
   * Synchronized on this wrapper, so another synchronized setter cannot write between this
   * thread's set and its read-back. The getters are not synchronized and give no such ordering.
   */
  @Override
  final synchronized void setTaintData(String string, TaintData[] data, boolean canTaintHashedStrings) {
    try {
      taintImpl.setTaintData(string, data, canTaintHashedStrings);
      // The read-back compares by reference identity, so the wrapped store must return the same
      // array, not an equal one. For Strings the check runs only when canTaintHashedStrings is
      // true.
      if (canTaintHashedStrings && taintImpl.getTaintData(string) != data) {
        TaintDebugger.testFailed("get after set does not match");
      }
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  final synchronized void setTaintData(StringBuilder string, TaintData[] data) {
    try {
      taintImpl.setTaintData(string, data);
      // StringBuilder and StringBuffer read-backs are checked every time, with no flag.
      if (taintImpl.getTaintData(string) != data) {
        TaintDebugger.testFailed("get after set does not match");
      }
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  final synchronized void setTaintData(StringBuffer string, TaintData[] data) {
    try {
      taintImpl.setTaintData(string, data);
      if (taintImpl.getTaintData(string) != data) {
        TaintDebugger.testFailed("get after set does not match");
      }
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  final TaintData[] getTaintData(String string) {
    try {
      return taintImpl.getTaintData(string);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  final TaintData[] getTaintData(StringBuilder string) {
    try {
      return taintImpl.getTaintData(string);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  final TaintData[] getTaintData(StringBuffer string) {
    try {
      return taintImpl.getTaintData(string);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  final boolean isTainted(byte[] bytes) {
    try {
      return taintImpl.isTainted(bytes);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  final TaintData[] getTaintData(byte[] bytes) {
    try {
      return taintImpl.getTaintData(bytes);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  final void setTaintData(byte[] bytes, TaintData[] data) {
    try {
      // Byte and char array writes and range updates are not synchronized and get no read-back
      // check.
      taintImpl.setTaintData(bytes, data);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  void updateTaintData(byte[] bytes, int dataStart, TaintData[] from, int fromStart, int length) {
    try {
      taintImpl.updateTaintData(bytes, dataStart, from, fromStart, length);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  final boolean isTainted(char[] chars) {
    try {
      return taintImpl.isTainted(chars);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  final TaintData[] getTaintData(char[] chars) {
    try {
      return taintImpl.getTaintData(chars);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  final void setTaintData(char[] chars, TaintData[] data) {
    try {
      taintImpl.setTaintData(chars, data);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  void updateTaintData(char[] chars, int dataStart, TaintData[] from, int fromStart, int length) {
    try {
      taintImpl.updateTaintData(chars, dataStart, from, fromStart, length);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }
}
