package valvirel.core.utils;

import java.util.regex.Pattern;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Splits and checks member symbols in JVM internal notation: "a/b/C.name(desc)R" for a method,
 * "a/b/C.name" for a field.
 */
public final class DescriptorVerifier {

    private static final String TYPE = "\\[*(?:[BCDFIJSZ]|L[^;.\\[]+;)";
    static final Pattern METHOD_SYMBOL = Pattern.compile(
            "[^.;\\[()]+\\.(?:<init>|<clinit>|[^.;\\[/<>()]+)\\((?:" + TYPE + ")*\\)(?:V|" + TYPE + ")");
    static final Pattern FIELD_SYMBOL = Pattern.compile("[^.;\\[()]+\\.[^.;\\[/<>()]+");

    private DescriptorVerifier() {
    }

    /** Reports a malformed method symbol to the self-test category. */
    public static void testMethodDescriptor(BuiltInSelfTest bist, String symbol) {
        if (symbol != null && !METHOD_SYMBOL.matcher(symbol).matches()) {
            bist.failIfEnabled("Invalid method symbol: " + symbol);
        }
    }

    public static String getClassName(String symbol) {
        return symbol.substring(0, memberDot(symbol));
    }

    public static String getMethodName(String symbol) {
        return symbol.substring(memberDot(symbol) + 1, symbol.indexOf('('));
    }

    public static String getMethodDescriptor(String symbol) {
        return symbol.substring(symbol.indexOf('('));
    }

    public static String getFieldName(String symbol) {
        return symbol.substring(memberDot(symbol) + 1);
    }

    /** The dot between class and member: the last one before a method's descriptor. */
    private static int memberDot(String symbol) {
        int paren = symbol.indexOf('(');
        return symbol.lastIndexOf('.', paren < 0 ? symbol.length() : paren);
    }
}
