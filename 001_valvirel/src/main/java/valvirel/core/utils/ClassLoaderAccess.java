package valvirel.core.utils;

/**
 * Defines classes in any class loader, the bootstrap loader included.
 */
public final class ClassLoaderAccess {

    private ClassLoaderAccess() {
    }

    /**
     * @param loader the defining loader, null for the bootstrap loader
     * @param dotName the binary name of the class
     */
    public static Class<?> defineClass(ClassLoader loader, String dotName, byte[] code, int off, int len) throws Exception {
        return UnsafeUtils.defineClass(dotName, code, off, len, loader, null);
    }
}
