package valvirel.core.utils;

/**
 * The internal (slash) name of a class, e.g. "java/lang/String".
 */
public final class ClassSlashName {

    public final String slashName;

    private ClassSlashName(String slashName) {
        this.slashName = slashName;
    }

    public static ClassSlashName of(Class<?> clazz) {
        return new ClassSlashName(convert(clazz));
    }

    public static String convert(Class<?> clazz) {
        return clazz.getName().replace('.', '/');
    }
}
