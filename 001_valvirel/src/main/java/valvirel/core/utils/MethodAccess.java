/*
 * Resolves a method named by a class-file symbol and calls it reflectively, converting its results
 * and failures. The TypeAccess helpers split the symbol into class, name and descriptor, and
 * getMethod loads the class and scans its declared methods for a match on both name and ASM
 * descriptor. Resolution is lazy: isSupported, getDeclaringClass, isInstanceOf and invoke each run
 * initAccess while initialized is false. Every typed invokeX call goes through invoke and then
 * invokeExact, which subclasses can override, and failures go through the BuiltInSelfTest held in
 * bistType before being rethrown.
 */
package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Class allowing reflective method access based on symbol names from class file
 * (with parameters and return type signature)
 *
 * @param <V> return type
 */
public class MethodAccess<V> extends TypeAccess {
    /**
     * The resolved target, or null when the class or a matching declared method was not found;
     * invokeExact receives it as a parameter so an override can use a different method.
     */
    protected Method method;
    /**
     * Set once initAccess has run; a subclass constructor that sets it to true skips lazy
     * resolution entirely, as MegamorphicMethod does.
     */
    protected boolean             initialized;

    /* bist script use */
    MethodAccess(ClassLoader loader, String symbol) {
        // Uses the REFLECTION self-test channel through the public three-argument constructor.
        this(BuiltInSelfTest.REFLECTION, loader, symbol);
    }

    /**
     * Constructor
     *
     * @param symbol the full symbol as, for example,
     *               "Ljava/util/LinkedList;.poll ()Ljava/lang/Object;"
     */
    public MethodAccess(String symbol) {
        super(BuiltInSelfTest.REFLECTION, symbol);
        DescriptorVerifier.testMethodDescriptor(BuiltInSelfTest.REFLECTION, symbol);
    }

    /**
     * Constructor
     *
     * @param loader the class loader to use
     * @param symbol the full symbol as, for example,
     *               "Ljava/util/LinkedList;.poll ()Ljava/lang/Object;"
     */
    public MethodAccess(BuiltInSelfTest bist, ClassLoader loader, String symbol) {
        super(bist, loader, symbol);
        DescriptorVerifier.testMethodDescriptor(bist, symbol);
    }

    /**
     * Constructor
     *
     * @param symbol the full symbol as, for example,
     *               "Ljava/util/LinkedList;.poll ()Ljava/lang/Object;"
     */
    public MethodAccess(BuiltInSelfTest bist, String symbol) {
        super(bist, symbol);
        DescriptorVerifier.testMethodDescriptor(bist, symbol);
    }

    /**
     * Lazy initialization
     */
    final void initAccess() {
        if (initialized) {
            return;
        }

        // Uses the loader captured at construction; a null result is kept, so isSupported later
        // reports false instead of retrying.
        method = getMethod(classLoader, symbol);

        // getMethod already calls setAccessible(true) on any match, so this only reports through
        // the self-test when that call did not take effect.
        if ((method != null) && !method.isAccessible()) {
            bistType.failIfEnabled("Method must be accessible");
        }

        initialized = true;
    }

    final Method getMethod(ClassLoader loader, String symbol) {
        String className = getClassNameFromSymbol(symbol);
        Class<?> clazz = getClass(loader, className);
        if (clazz == null) {
            return null;
        }

        String symbolName = getMethodNameFromSymbol(symbol);
        String symbolDesc = getMethodDescriptorFromSymbol(symbol);

        try {
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                // Only methods declared on the class itself are scanned, so an inherited method is
                // not found; overloads are told apart by ASM's descriptor, e.g. LinkedList.poll
                // gives "()Ljava/lang/Object;".
                if (method.getName().equals(symbolName)) {
                    String desc = Type.getMethodDescriptor(method);
                    if (desc.equals(symbolDesc)) {
                        // allow access
                        method.setAccessible(true);
                        return method;
                    }
                }
            }
        } catch (Exception failed) {
            // Any exception from scanning or from setAccessible is handed to the self-test
            // channel, which produces the exception thrown here.
            throw bistType.failWithThrow(failed);
        }

        // Null here means no declared method matched both the name and the descriptor.
        return null;
    }

    public final Class<?> getDeclaringClass() {
        if (!initialized) {
            initAccess();
        }

        if (method != null) {
            return method.getDeclaringClass();
        }

        return null;
    }

    @Override
    public boolean isSupported() {
        if (!initialized) {
            initAccess();
        }

        return method != null;
    }

    public final boolean isInstanceOf(Object instance) {
        if (!initialized) {
            initAccess();
        }

        return isInstanceOfExact(method, instance);
    }

    /**
     * A static method accepts only an instance whose runtime class is exactly the declaring class,
     * while an instance method also accepts subclasses; instance must not be null because its
     * class is read.
     */
    protected boolean isInstanceOfExact(Method method, Object instance) {
        if (method == null) {
            return false;
        }

        Class<?> clazz = method.getDeclaringClass();
        Class<?> refClass = instance.getClass();

        return Modifier.isStatic(method.getModifiers()) ? clazz == refClass : clazz.isAssignableFrom(refClass);
    }

    /**
     * Builds the message, reports it when the self-test is enabled, then always throws, so the
     * caller's cast is never reached with a wrong type.
     */
    private void failForType(Object result, Class<?> requiredType) {
        String message = MethodAccess.invalidResultTypeMessage(method, result, requiredType);

        if (bistType.isEnabled()) {
            bistType.fail(message);
        }

        throw new UnsupportedOperationException(message);
    }

    static String invalidResultTypeMessage(Method method, Object result, Class<?> requiredType) {
        return "MethodAccess invalid return type '" + result + "' for method '" + method +
               "', required type '" + requiredType + '\'';
    }

    public final boolean invokeBoolean(Object instance, Object... params) {
        Object result = invoke(instance, params);
        // A null result also fails here because null is not an instance of Boolean, which keeps
        // the unboxing below from throwing NullPointerException; the other primitive variants
        // follow the same pattern.
        if (!(result instanceof Boolean)) {
            failForType(result, boolean.class);
        }

        return (Boolean) result;
    }

    public final byte invokeByte(Object instance, Object... params) {
        Object result = invoke(instance, params);
        if (!(result instanceof Byte)) {
            failForType(result, byte.class);
        }

        return (Byte) result;
    }

    public final char invokeChar(Object instance, Object... params) {
        Object result = invoke(instance, params);
        if (!(result instanceof Character)) {
            failForType(result, char.class);
        }

        return (Character) result;
    }

    public final short invokeShort(Object instance, Object... params) {
        Object result = invoke(instance, params);
        if (!(result instanceof Short)) {
            failForType(result, short.class);
        }

        return (Short) result;
    }

    public final int invokeInt(Object instance, Object... params) {
        Object result = invoke(instance, params);
        if (!(result instanceof Integer)) {
            failForType(result, int.class);
        }

        return (Integer) result;
    }

    public final float invokeFloat(Object instance, Object... params) {
        Object result = invoke(instance, params);
        if (!(result instanceof Float)) {
            failForType(result, float.class);
        }

        return (Float) result;
    }

    public final long invokeLong(Object instance, Object... params) {
        Object result = invoke(instance, params);
        if (!(result instanceof Long)) {
            failForType(result, long.class);
        }

        return (Long) result;
    }

    public final double invokeDouble(Object instance, Object... params) {
        Object result = invoke(instance, params);
        if (!(result instanceof Double)) {
            failForType(result, double.class);
        }

        return (Double) result;
    }

    public final String invokeString(Object instance, Object... params) {
        Object result = invoke(instance, params);
        // Unlike the primitive variants, null passes through, because a String return may
        // legitimately be null.
        if (result != null && !(result instanceof String)) {
            failForType(result, String.class);
        }

        return (String) result;
    }

    public final V invokeStatic() {
        // A null instance selects a static call; the shared empty array avoids allocating a new
        // one per call.
        return invoke(null, ReflectionUtils.EMPTY_ARGS);
    }

    public final V invokeStatic(Object... params) {
        return invoke(null, params);
    }

    public final V invoke(Object instance) {
        return invoke(instance, ReflectionUtils.EMPTY_ARGS);
    }

    public final V invoke(Object instance, Object... params) {
        if (!initialized) {
            initAccess();
        }

        // The field is passed explicitly so an override of invokeExact can replace the method it
        // calls.
        return invokeExact(method, instance, params);
    }

    /**
     * Uses the DEFAULT strategy, so an unresolved null method fails inside the invoke call and is
     * then handled by invokeFailed.
     */
    V invokeExact(Method method, Object instance, Object[] params) {
        try {
            return
                    (V) MethodAccessInvokeStrategy.DEFAULT.invoke(method, instance, params);
        } catch (Throwable cause) {
            throw invokeFailed(cause, instance, params);
        }
    }

    protected RuntimeException invokeFailed(Throwable cause, Object instance, Object[] params) {
        // InvocationTargetException has to be tested first because it is itself an Exception; its
        // cause, the target's own exception, is rethrown unwrapped. Other exceptions, such as
        // IllegalArgumentException from a wrong argument list, become an
        // UnsupportedOperationException with the original as cause. ExceptionInInitializerError is
        // unwrapped, and any other Error passes through as it is.
        if (cause instanceof InvocationTargetException) {
            cause = cause.getCause();
        } else if ((cause instanceof NullPointerException) || (cause instanceof Exception)) {
            cause = unsupported(cause, instance, params);
        } else if (cause instanceof ExceptionInInitializerError) {
            cause = cause.getCause();
        }

        // Passed to UnsafeUtils.throwException inside a throw statement, so the compiler treats
        // this path as ending, which lets callers write throw invokeFailed(...).
        throw UnsafeUtils.throwException(cause);
    }

    /**
     * Reports through the self-test only when it is enabled; the exception is returned rather than
     * thrown, so invokeFailed decides how it leaves.
     */
    private UnsupportedOperationException unsupported(Throwable cause, Object instance, Object[] params) {
        String message = MethodAccess.unsupportedMessage(method, instance, params);

        if (bistType.isEnabled()) {
            bistType.fail(cause, message);
        }

        UnsupportedOperationException exp = new UnsupportedOperationException(message);

        if (cause != null) {
            exp.initCause(cause);
        }

        return exp;
    }

    /**
     * Null instance and null params are printed as "null", so the message can be built for static
     * calls and for missing argument arrays.
     */
    static String unsupportedMessage(Method method, Object instance, Object[] params) {
        return "MethodAccess failure '" + method + "' with target type '" +
               (instance == null ? "null" : instance.getClass()) + "' and params '" +
               (params == null ? "null" : Arrays.toString(params)) + '\'';
    }
}
