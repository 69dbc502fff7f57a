package valvirel.core.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Reflection helpers.
 */
public final class ReflectionUtils {

    public static final Object[] EMPTY_ARGS = new Object[0];
    public static final Class<?>[] NO_ARGUMENT_TYPES = new Class<?>[0];

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private ReflectionUtils() {
    }

    /**
     * The classes of the calling frames, innermost first: index 0 is the class of the method
     * calling this one. Reflection frames are left out.
     */
    public static Class<?>[] getCallerClasses() {
        return WALKER.walk(frames -> frames.skip(1).map(StackWalker.StackFrame::getDeclaringClass).toArray(Class<?>[]::new));
    }

    /**
     * The class of a calling frame: depth 0 is the method calling this one, 1 its caller, and so
     * on; null when the stack is not that deep.
     */
    public static Class<?> getCallerClass(int depth) {
        return WALKER.walk(frames -> frames.skip(1L + depth).findFirst().map(StackWalker.StackFrame::getDeclaringClass).orElse(null));
    }

    /** The field declared by the type, made accessible. */
    public static Field getDeclaredFieldUnsafe(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The method declared by the type, made accessible. */
    public static Method getDeclaredMethodUnsafe(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = type.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /** The field of that name declared by the type or its nearest superclass, or null. */
    public static Field getDeclaringField(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    public static int invokeInt(Method method, Object target, Object... args) {
        return (Integer) invoke(method, target, args);
    }

    public static long invokeLong(Method method, Object target, Object... args) {
        return (Long) invoke(method, target, args);
    }

    private static Object invoke(Method method, Object target, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException thrown) {
            throw ThrowableUtils.rethrowAsUncheckedException(thrown.getCause());
        } catch (IllegalAccessException denied) {
            throw new IllegalStateException(denied);
        }
    }

    /**
     * The static final String constants of the holder annotated with the annotation type, keyed
     * by their value.
     */
    public static <A extends Annotation> Map<String, A> getAnnotatedConstantFields(Class<A> annotationType, Class<?> holder) {
        Map<String, A> result = new HashMap<>();
        for (Field field : holder.getDeclaredFields()) {
            A annotation = field.getAnnotation(annotationType);
            int modifiers = field.getModifiers();
            if (annotation != null && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) && field.getType() == String.class) {
                try {
                    field.setAccessible(true);
                    result.put((String) field.get(null), annotation);
                } catch (IllegalAccessException denied) {
                    throw new IllegalStateException(denied);
                }
            }
        }
        return result;
    }
}
