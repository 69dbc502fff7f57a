package valvirel.core.utils;

/**
 * Character helpers.
 */
public final class CharacterUtils {

    private CharacterUtils() {
    }

    public static boolean isBmpCodePoint(int codePoint) {
        return codePoint >>> 16 == 0;
    }

    /** A control character: U+0000-U+001F, U+007F or U+0080-U+009F. */
    public static boolean isCntrl(char c) {
        return Character.isISOControl(c);
    }
}
