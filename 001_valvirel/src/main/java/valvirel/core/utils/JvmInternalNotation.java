package valvirel.core.utils;

import renlera.java.InvalidArmrAppException;

/**
 * Checks the member symbols an ARMR patch passes in JVM internal notation.
 */
public final class JvmInternalNotation {

    private JvmInternalNotation() {
    }

    /** @throws InvalidArmrAppException unless the symbol reads "a/b/C.name(desc)R" */
    public static void validateMethodSymbol(String symbol) {
        if (!DescriptorVerifier.METHOD_SYMBOL.matcher(symbol).matches()) {
            throw new InvalidArmrAppException("Invalid method symbol in JVM internal notation: " + symbol);
        }
    }

    /** @throws InvalidArmrAppException unless the symbol reads "a/b/C.name" */
    public static void validateFieldSymbol(String symbol) {
        if (!DescriptorVerifier.FIELD_SYMBOL.matcher(symbol).matches()) {
            throw new InvalidArmrAppException("Invalid field symbol in JVM internal notation: " + symbol);
        }
    }
}
