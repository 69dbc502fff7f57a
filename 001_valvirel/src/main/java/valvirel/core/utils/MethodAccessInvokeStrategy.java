/*
 * Selects how a resolved Method is called: DEFAULT passes everything straight to Method.invoke,
 * while RETURN_NULL_IF_METHOD_IS_NULL returns null for an unresolved method instead of failing.
 */
package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public enum MethodAccessInvokeStrategy {
    DEFAULT,
    /**
     * Lets an unresolved method act as a call that does nothing and returns null.
     */
    RETURN_NULL_IF_METHOD_IS_NULL {
        @Override
        Object invoke(Method method, Object instance, Object[] params)
                throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
            if (method == null) {
                return null;
            }

            return method.invoke(instance, params);
        }
    },
    ;

    Object invoke(Method method, Object instance, Object[] params)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        return method.invoke(instance, params);
    }
}
