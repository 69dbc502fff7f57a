package oceanic.utils;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Java 9 module operations through reflection, so the container still runs on Java 8. Modules
 * are passed as Object.
 */
public final class ModuleUtils {

    public static final boolean HAS_MODULE_SYSTEM = findModuleClass() != null;

    private ModuleUtils() {
    }

    private static Class<?> findModuleClass() {
        try {
            return Class.forName("java.lang.Module");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static Object getModuleForClass(final Class<?> clazz) throws Exception {
        return Class.class.getMethod("getModule").invoke(clazz);
    }

    /** The named module of the boot layer; fails when there is none. */
    public static Object getModule(final String name) throws Exception {
        final Class<?> layerClass = Class.forName("java.lang.ModuleLayer");
        final Object bootLayer = layerClass.getMethod("boot").invoke(null);
        final Object optional = layerClass.getMethod("findModule", String.class).invoke(bootLayer, name);
        return optional.getClass().getMethod("get").invoke(optional);
    }

    /** Opens the packages of source to target, as --add-opens source/package=target does. */
    public static void addOpensToModule(final Instrumentation inst, final Object source, final Object target,
                                        final String... packages) throws Exception {
        final Map<String, Set<Object>> opens = new HashMap<>();
        for (final String pkg : packages)
            opens.put(pkg, Collections.singleton(target));
        final Class<?> moduleClass = findModuleClass();
        final Method redefineModule = Instrumentation.class.getMethod("redefineModule", moduleClass, Set.class,
                Map.class, Map.class, Set.class, Map.class);
        redefineModule.invoke(inst, source, Collections.emptySet(), Collections.emptyMap(), opens,
                Collections.emptySet(), Collections.emptyMap());
    }
}
