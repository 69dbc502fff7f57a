/*
 * Finds a constructor from its symbol on first use and keeps it, made accessible. isSupported and
 * newInstance both go through that lazy search, so a missing class or constructor leaves it null,
 * and newInstance reports that to the self-test category.
 */
package valvirel.core.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Reflective access to a constructor named by its symbol in JVM internal notation, for example
 * "java/lang/StringBuilder.&lt;init&gt;(I)V".
 *
 * @param <V> the constructed type
 */
public class ConstructorAccess<V> extends TypeAccess {
    private Constructor<?> constructor;
    private boolean initialized;

    public ConstructorAccess(BuiltInSelfTest bist, ClassLoader loader, String symbol) {
        super(bist, loader, symbol);
        // The symbol's shape is checked once, here, through the given self-test category.
        DescriptorVerifier.testMethodDescriptor(bist, symbol);
    }

    private Constructor<?> constructor() {
        // initialized is set only after the search finishes, so a search that throws is tried
        // again on the next call, while one that found nothing is not repeated.
        if (!initialized) {
            Class<?> clazz = getClass(classLoader, getClassNameFromSymbol(symbol));
            String desc = getMethodDescriptorFromSymbol(symbol);
            try {
                for (Constructor<?> candidate : clazz == null ? new Constructor<?>[0] : clazz.getDeclaredConstructors()) {
                    // Type.getConstructorDescriptor gives "(I)V" for StringBuilder(int);
                    // descriptors are unique within a class, so at most one candidate matches.
                    if (Type.getConstructorDescriptor(candidate).equals(desc)) {
                        candidate.setAccessible(true);
                        constructor = candidate;
                    }
                }
            } catch (Exception failed) {
                throw bistType.failWithThrow(failed);
            }
            initialized = true;
        }
        return constructor;
    }

    @Override
    public boolean isSupported() {
        return constructor() != null;
    }

    /** A constructor's own exception is rethrown unwrapped. */
    @SuppressWarnings("unchecked")
    public V newInstance(Object... params) {
        Constructor<?> current = constructor();
        if (current == null) {
            throw bistType.failIfEnabledWithThrow("ConstructorAccess unsupported '" + symbol + "'");
        }
        try {
            return (V) current.newInstance(params);
        } catch (InvocationTargetException thrown) {
            throw UnsafeUtils.throwException(thrown.getCause());
        } catch (Exception failed) {
            // Other failures, such as a wrong argument count or type, or a class that is abstract,
            // end up here and are reported through the self-test category.
            throw bistType.failIfEnabledWithThrow(new UnsupportedOperationException("ConstructorAccess failure '" + symbol + "'", failed));
        }
    }
}
