package valvirel.core.utils;

import java.lang.reflect.Method;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * A MethodAccess that tries for every different class loader to load the method and call it.
 *
 * @see MethodAccess
 */
public final class MegamorphicMethod<V> extends MethodAccess<V> {
    /**
     * The strategy decides what happens when no method resolves: DEFAULT lets Method.invoke fail,
     * which surfaces as UnsupportedOperationException.
     */
    private final MethodAccessInvokeStrategy invokeStrategy;
    /**
     * Holds the loader whose lookup failed last, so repeated calls with instances from that loader
     * skip the reflective search.
     */
    private Object                           lastFailedClassLoader = MegamorphicMethod.EMPTY;

    // marker meaning "no class loader failed so far"
    private static final Object EMPTY = void.class;

    /**
     * Constructor
     *
     * @param symbol the full symbol as, for example,
     *               "Ljava/util/LinkedList;.poll ()Ljava/lang/Object;"
     */
    public MegamorphicMethod(String symbol) {
        super(symbol);

        invokeStrategy = MethodAccessInvokeStrategy.DEFAULT;
        // Set here so the base initAccess never runs; method stays null until the first call
        // resolves it through checkMethod.
        initialized = true;
    }

    public MegamorphicMethod(MethodAccessInvokeStrategy invokeStrategy, String symbol) {
        super(symbol);

        this.invokeStrategy = invokeStrategy;
        initialized = true;
    }

    /**
     * Constructor
     *
     * @param loader the class loader to use
     * @param symbol the full symbol as, for example,
     *               "Ljava/util/LinkedList;.poll ()Ljava/lang/Object;"
     */
    public MegamorphicMethod(ClassLoader loader, String symbol) {
        super(loader, symbol);

        invokeStrategy = MethodAccessInvokeStrategy.DEFAULT;
        initialized = true;
    }

    /* bist script use */
    MegamorphicMethod(BuiltInSelfTest bist, ClassLoader loader, String symbol) {
        super(bist, loader, symbol);

        invokeStrategy = MethodAccessInvokeStrategy.DEFAULT;
        initialized = true;
    }

    @Override
    public boolean isSupported() {
        BuiltInSelfTest.REFLECTION.failIfEnabled("");
        // Always reports unsupported, whatever the symbol resolves to.
        return false; // disabled
    }

    @Override
    protected boolean isInstanceOfExact(Method method, Object instance) {
        // Reloads when nothing is resolved yet or when an instance is given, since each instance
        // may come from a different loader.
        if (method == null || instance != null) {
            method = checkMethod(instance, method);
        }

        return super.isInstanceOfExact(method, instance);
    }

    @Override
    ClassLoader getCallerClassLoader() {
        // Runs inside the TypeAccess constructor, so classLoader is null here and a lookup without
        // an instance goes to the bootstrap loader, then the ext/platform loader.
        return null; // check every time
    }

    @Override
    V invokeExact(Method method, Object instance, Object[] params) {
        // when null, intended to be resolved and not intended to fail this time
        if (method == null || instance != null) {
            method = checkMethod(instance, method);
        }

        try {
            // A null method with DEFAULT ends in invokeFailed as UnsupportedOperationException;
            // with RETURN_NULL_IF_METHOD_IS_NULL the call yields null.
            return (V) invokeStrategy.invoke(method, instance, params);
        } catch (Throwable cause) {
            throw invokeFailed(cause, instance, params);
        }
    }

    private Method checkMethod(Object instance, Method method) {
        // The cached method is kept only while the instance's class is assignable to its declaring
        // class; otherwise it is looked up again in the instance's loader.
        if (method == null || !(method.getDeclaringClass().isAssignableFrom(instance.getClass()))) {
            method = reloadMethod(instance);
        }

        return method;
    }

    private Method reloadMethod(Object instance) {
        ClassLoader loader = classLoader;
        if (instance != null) {
            loader = instance.getClass().getClassLoader();
            // A repeat failure for the same loader returns null without searching again.
            if (loader == lastFailedClassLoader) {
                return null;
            }
        }

        Method method = getMethod(loader, symbol);
        // Success clears the failure marker, so a later failure is recorded afresh.
        lastFailedClassLoader = (method != null ? MegamorphicMethod.EMPTY : loader);

        // Overwrites the shared cache, so the next call checks against this loader's method.
        this.method = method;
        return method;
    }
}
