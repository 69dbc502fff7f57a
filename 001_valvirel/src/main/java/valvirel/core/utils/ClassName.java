package valvirel.core.utils;

/**
 * A class name in both the dotted and the internal (slash) form.
 */
public final class ClassName {

    private final String dotName;
    private final String slashName;

    private ClassName(String dotName) {
        this.dotName = dotName;
        this.slashName = dotName.replace('.', '/');
    }

    public static ClassName fromDotName(String dotName) {
        return new ClassName(dotName);
    }

    public String getDotName() {
        return dotName;
    }

    public String getSlashName() {
        return slashName;
    }

    @Override
    public String toString() {
        return dotName;
    }
}
