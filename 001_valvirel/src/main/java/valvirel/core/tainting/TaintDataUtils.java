package valvirel.core.tainting;

/**
 * Taint helpers shared by the trampoline implementations.
 */
public final class TaintDataUtils {

    private TaintDataUtils() {
    }

    /**
     * @return the taint of a String, StringBuilder or StringBuffer (matched by exact class), or
     *         null for null and for any other CharSequence, which cannot carry taint.
     */
    public static TaintData[] getCharSequenceTaintData(TaintingService taintingService, CharSequence value) {
        if (value == null) {
            return null;
        }
        final Class<?> valueClass = value.getClass();
        if (valueClass == String.class) {
            return taintingService.getTaintData((String) value);
        } else if (valueClass == StringBuilder.class) {
            return taintingService.getTaintData((StringBuilder) value);
        } else if (valueClass == StringBuffer.class) {
            return taintingService.getTaintData((StringBuffer) value);
        }
        return null;
    }
}
