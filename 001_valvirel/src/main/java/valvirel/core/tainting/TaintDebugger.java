package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;

/**
 * Reports of the tainting self-tests and the taint trace.
 */
public final class TaintDebugger {

    private static final ThreadLocal<Boolean> TRACING = new ThreadLocal<Boolean>();

    private TaintDebugger() {
    }

    /**
     * Fails the tainting self-test, which ends the JVM with its report. The returned exception is
     * for callers that must throw something.
     */
    public static RuntimeException testFailed(Object cause) {
        return BuiltInSelfTest.TAINTING.failWithThrow(cause);
    }

    /**
     * Throws when the tainted operation's text differs from the plain operation's.
     */
    public static void testEquals(CharSequence expected, CharSequence actual) {
        if (expected == null ? actual != null : actual == null || !expected.toString().equals(actual.toString())) {
            throw new IllegalStateException("expected \"" + expected + "\" but was \"" + actual + '"');
        }
    }

    public static void testEquals(Object[] expected, Object[] actual) {
        if (!Arrays.equals(expected, actual)) {
            throw new IllegalStateException("expected " + Arrays.toString(expected) + " but was " + Arrays.toString(actual));
        }
    }

    /**
     * Logs a taint change: the text and, under it, a '^' under each tainted character.
     */
    public static void traceUpdate(CharSequence value, TaintData[] data) {
        // Logging may run hooked code that changes taint again; that is not traced.
        if (TRACING.get() != null) {
            return;
        }
        TRACING.set(Boolean.TRUE);
        try {
            final String text = String.valueOf(value);
            final StringBuilder marks = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                marks.append(data != null && i < data.length && data[i] != null ? '^' : ' ');
            }
            ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.TAINT_TRACE, "taint " + (value == null ? "null" : value.getClass().getSimpleName())
                    + '@' + Integer.toHexString(System.identityHashCode(value)) + (data == null ? " cleared" : "") + "\n  " + text + "\n  " + marks);
        } finally {
            TRACING.remove();
        }
    }
}
