package valvirel.core.utils;

/**
 * Class loader helpers.
 */
public final class ClassLoaderUtils {

    private ClassLoaderUtils() {
    }

    /** The loader of the JDK's non-bootstrap modules (the extension loader before Java 9). */
    public static ClassLoader getExtOrPlatformLoader() {
        return ClassLoader.getPlatformClassLoader();
    }
}
