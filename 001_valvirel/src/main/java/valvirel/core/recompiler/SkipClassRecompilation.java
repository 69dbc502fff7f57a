package valvirel.core.recompiler;

/**
 * The classes the user asked to leave unchanged: names equal to, or starting with, one of the
 * given dotted names followed by a dot or '$'.
 */
public final class SkipClassRecompilation {

    private final String[] skipped;

    public SkipClassRecompilation(String[] skipped) {
        this.skipped = skipped;
    }

    public boolean shouldSkipClassRecompilation(String dotName) {
        for (String name : skipped) {
            if (dotName.startsWith(name) && (dotName.length() == name.length() || name.endsWith(".")
                    || dotName.charAt(name.length()) == '.' || dotName.charAt(name.length()) == '$')) {
                return true;
            }
        }
        return false;
    }
}
