/*
 * Checks the taint-tracking String operations in test mode by routing each call to a real
 * StringTrampolineImpl and reporting every failure through TaintDebugger.testFailed. The
 * constructor requires that this instance is already what getImpl() returns, and test() then
 * attaches the delegate exactly once. Some methods compute the plain JDK result first and compare
 * it with the tainted result through testEquals. Others re-run the plain operation only after the
 * delegate fails, so an exception the JDK itself would raise escapes in place of a test failure.
 */
package valvirel.core.tainting;

import java.util.Locale;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.StringTrampoline;

public class TestStringTrampolineImpl extends StringTrampoline {
  /**
   * Null until test() runs, so any call before then throws a NullPointerException inside the try
   * and is handled like any other delegate failure.
   */
  StringTrampolineImpl taintImpl;

  public TestStringTrampolineImpl() {
    // The base class must already hand out this instance as its implementation, or the self-test
    // fails during construction.
    if (getImpl() != this) {
      BuiltInSelfTest.TAINTING.fail("testing error");
    }
    ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "tainted java.lang.String testing is enabled");
  }

  public final void test(StringTrampolineImpl impl) {
    // A second attachment fails the self-test before the field is overwritten.
    if (taintImpl != null) {
      BuiltInSelfTest.TAINTING.fail("testing error");
    }
    taintImpl = impl;
  }

  @Override
  protected final CharSequence subSequenceImpl(String string, int beginIndex, int endIndex) {
    try {
      return taintImpl.subSequenceImpl(string, beginIndex, endIndex);
    } catch (Throwable failed) {
      // The plain call runs first so that arguments the JDK rejects, such as beginIndex 5 on a
      // 3-char string, throw the JDK's own exception here. Only failures on inputs the JDK accepts
      // reach testFailed, and the same pattern recurs in the methods below.
      string.subSequence(beginIndex, endIndex);
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected final String substringImpl(String string, int beginIndex) {
    try {
      return taintImpl.substringImpl(string, beginIndex);
    } catch (Throwable failed) {
      string.substring(beginIndex);
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected final String substringImpl(String string, int beginIndex, int endIndex) {
    try {
      return taintImpl.substringImpl(string, beginIndex, endIndex);
    } catch (Throwable failed) {
      string.substring(beginIndex, endIndex);
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected final String concatImpl(String string, String str) {
    try {
      return taintImpl.concatImpl(string, str);
    } catch (Throwable failed) {
      string.concat(str);
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected String replaceImpl(String string, CharSequence pattern, CharSequence replacement) {
    // The reference result is computed outside the try, so invalid arguments throw unwrapped and
    // the delegate never runs. testEquals then checks the delegate's result before it is returned.
    final String realResult = string.replace(pattern, replacement);
    try {
      final String taintResult = taintImpl.replaceImpl(string, pattern, replacement);
      TaintDebugger.testEquals(realResult, taintResult);
      return taintResult;
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected final String replaceImpl(String string, char oldChar, char newChar) {
    try {
      // No plain re-run here: every delegate failure is reported, whatever the input.
      return taintImpl.replaceImpl(string, oldChar, newChar);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected final String repeatImpl(String string, int count) {
    // If the reference call throws, the delegate is never called.
    final String realResult = StringTrampolineImpl.stringRepeat.invoke(string, count);
    try {
      final String taintResult = taintImpl.repeatImpl(string, count);
      TaintDebugger.testEquals(realResult, taintResult);
      return taintResult;
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected String translateEscapesImpl(String string) {
    final String realResult = StringTrampolineImpl.translateEscapes.invoke(string);
    try {
      final String taintResult = taintImpl.translateEscapesImpl(string);
      TaintDebugger.testEquals(realResult, taintResult);
      return taintResult;
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected final String[] splitImpl(String string, String regex, int limit) {
    // The limit has to reach the delegate unchanged: "a,b,,".split(",", 0) gives [a, b], but a
    // limit of -1 gives [a, b, ""], and testEquals would flag the difference.
    final String[] realResult = string.split(regex, limit);
    try {
      final String[] taintResult = taintImpl.splitImpl(string, regex, limit);
      TaintDebugger.testEquals(realResult, taintResult);
      return taintResult;
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected final String[] splitImpl(String string, String regex) {
    final String[] realResult = string.split(regex);
    try {
      final String[] taintResult = taintImpl.splitImpl(string, regex);
      TaintDebugger.testEquals(realResult, taintResult);
      return taintResult;
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected final String trimImpl(String string) {
    try {
      return taintImpl.trimImpl(string);
    } catch (Throwable failed) {
      string.trim();
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected String internImpl(String string) {
    try {
      return taintImpl.internImpl(string);
    } catch (NullPointerException maybeFailed) {
      string.intern();
      throw TaintDebugger.testFailed(maybeFailed);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected final String toLowerCaseImpl(String string) {
    try {
      return taintImpl.toLowerCaseImpl(string);
    } catch (Throwable failed) {
      string.toLowerCase();
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected final String toUpperCaseImpl(String string) {
    try {
      return taintImpl.toUpperCaseImpl(string);
    } catch (Throwable failed) {
      string.toUpperCase();
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected final String toLowerCaseImpl(String string, Locale locale) {
    try {
      return taintImpl.toLowerCaseImpl(string, locale);
    } catch (Throwable failed) {
      string.toLowerCase(locale);
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected final String toUpperCaseImpl(String string, Locale locale) {
    try {
      return taintImpl.toUpperCaseImpl(string, locale);
    } catch (Throwable failed) {
      string.toUpperCase(locale);
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected char[] toCharArrayImpl(String string) {
    try {
      return taintImpl.toCharArrayImpl(string);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected void propagateTaintToBytes(String string, byte[] bytes) {
    try {
      taintImpl.propagateTaintToBytes(string, bytes);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected void getBytesImpl(String string, int srcBegin, int srcEnd, byte[] dst, int dstBegin) {
    try {
      taintImpl.getBytesImpl(string, srcBegin, srcEnd, dst, dstBegin);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected void getCharsImpl(String string, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
    try {
      taintImpl.getCharsImpl(string, srcBegin, srcEnd, dst, dstBegin);
    } catch (Throwable failed) {
      throw TaintDebugger.testFailed(failed);
    }
  }

  @Override
  protected String valueOfImpl(char[] chars, int offset, int count) {
    try {
      return taintImpl.valueOfImpl(chars, offset, count);
    } catch (Throwable failed) {
      // For a bad range, such as offset 2 and count 5 on a 4-char array, String.valueOf throws its
      // own exception before testFailed is reached.
      String.valueOf(chars, offset, count);
      throw TaintDebugger.testFailed(failed);
    }
  }
}
