package valvirel.core.env;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Opens the packages of the classes the core reaches reflectively to the core's module.
 */
public final class ModuleSupport {

    private static volatile Instrumentation instrumentation;

    private ModuleSupport() {
    }

    /** Called once by the start, before any access. */
    public static void init(final Instrumentation inst) {
        instrumentation = inst;
    }

    /** Opens the class's package to the core, so its members can be made accessible. */
    public static void addOpensForClass(final Class<?> clazz) {
        final Module module = clazz.getModule();
        final Module core = ModuleSupport.class.getModule();
        final String pkg = clazz.getPackageName();
        final Instrumentation inst = instrumentation;
        if (inst == null || !module.isNamed() || module.isOpen(pkg, core) || !inst.isModifiableModule(module)) return;
        final Map<String, Set<Module>> opens = Collections.singletonMap(pkg, Collections.singleton(core));
        inst.redefineModule(module, Collections.<Module>emptySet(), Collections.<String, Set<Module>>emptyMap(), opens,
                Collections.<Class<?>>emptySet(), Collections.<Class<?>, java.util.List<Class<?>>>emptyMap());
    }
}
