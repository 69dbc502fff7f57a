/*
 * Base for reflective access objects, holding a class-file symbol, the class loader used to
 * resolve it and the BuiltInSelfTest channel for failures. Subclasses split the symbol with the
 * DescriptorVerifier-backed helpers and load classes through getClass. getClass tries the given
 * loader, falls back to the extension or platform loader when that loader is null, and on Java 9
 * or later passes the found class to ModuleSupport.addOpensForClass.
 */
package valvirel.core.utils;

import valvirel.core.env.JREInfo;
import valvirel.core.env.ModuleSupport;
import valvirel.core.logging.BuiltInSelfTest;

public abstract class TypeAccess {
    protected final String symbol;
    protected final ClassLoader classLoader;
    protected final BuiltInSelfTest bistType;

    /**
     * Evaluated once, when the class is initialized.
     */
    private static final boolean JAVA9_PLUS = JREInfo.getHostInfo().isJava9Plus();

    protected TypeAccess(BuiltInSelfTest bist, String symbol) {
        TypeAccess.failIfNull(bist);
        TypeAccess.failIfNull(symbol);

        bistType = bist;
        // getCallerClassLoader is overridable, so a subclass override runs here before the
        // subclass constructor body; MegamorphicMethod's override returns null.
        classLoader = getCallerClassLoader();
        this.symbol = symbol;
    }

    protected TypeAccess(BuiltInSelfTest bist, ClassLoader loader, String symbol) {
        TypeAccess.failIfNull(bist);
        TypeAccess.failIfNull(symbol);

        bistType = bist;
        classLoader = loader;
        this.symbol = symbol;
    }

    /**
     * Do reflective checks and return if supported
     *
     * @return if the access can be used or not
     */
    public abstract boolean isSupported();

    private static final void failIfNull(Object value) {
        if (value == null) {
            BuiltInSelfTest.REFLECTION.fail("Invalid 'null' argument");
        }
    }

    final String getFieldNameFromSymbol(String symbol) {
        return DescriptorVerifier.getFieldName(symbol);
    }

    final String getMethodNameFromSymbol(String symbol) {
        return DescriptorVerifier.getMethodName(symbol);
    }

    final String getMethodDescriptorFromSymbol(String symbol) {
        return DescriptorVerifier.getMethodDescriptor(symbol);
    }

    final String getClassNameFromSymbol(String symbol) {
        return DescriptorVerifier.getClassName(symbol);
    }

    ClassLoader getCallerClassLoader() {
        return getCallerClass().getClassLoader();
    }

    /**
     * Returns the first class from ReflectionUtils.getCallerClasses that is neither TypeAccess nor
     * a subclass, so frames inside this hierarchy, such as constructor chains, are skipped. When
     * every entry belongs to the hierarchy, the self-test failure is thrown.
     */
    protected static final Class<?> getCallerClass() {
        Class<?>[] callers = ReflectionUtils.getCallerClasses();
        for (Class<?> clazz : callers) {
            if (!TypeAccess.class.isAssignableFrom(clazz)) {
                return clazz;
            }
        }

        throw BuiltInSelfTest.REFLECTION.failWithThrow("Unknown caller class");
    }

    protected static final Class<?> getClass(ClassLoader loader, String className) {
        Class<?> clazz = TypeAccess.getClassImpl(loader, className);

        if ((clazz != null) && TypeAccess.JAVA9_PLUS) {
            ModuleSupport.addOpensForClass(clazz);
        }

        return clazz;
    }

    private static final Class<?> getClassImpl(ClassLoader loader, String className) {
        TypeAccess.failIfNull(className);

        // Symbols use '/' separators, so "java/util/LinkedList" becomes "java.util.LinkedList";
        // passing false to forName keeps static initializers from running during lookup.
        className = className.replace('/', '.');
        try {
            return Class.forName(className, false, loader);
        } catch (ClassNotFoundException unsupported) {
            // native (ext)
            if (loader == null) {
                try {
                    return Class.forName(className, false, ClassLoaderUtils.getExtOrPlatformLoader());
                } catch (ClassNotFoundException e) {
                    // ok, just null, instead of unsupported throw
                }
            }
        } catch (Exception failed) {
            // Any other exception during loading is reported on the CLASSLOADING channel rather
            // than REFLECTION.
            throw BuiltInSelfTest.CLASSLOADING.failWithThrow(failed);
        }

        return null;
    }
}
