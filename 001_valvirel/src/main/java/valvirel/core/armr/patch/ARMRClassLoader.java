package valvirel.core.armr.patch;

import java.util.Map;

import renlera.core.ArmrEvent;

/**
 * Defines the compiled patch classes. The agent's own types come from the agent's loader, every
 * other type from the loader of the patched class, so the patch sees what the patched code sees.
 */
final class ARMRClassLoader extends ClassLoader {

    private final Map<String, byte[]> generatedClasses;
    private final ClassLoader agentLoader;

    ARMRClassLoader(ClassLoader parent, Map<String, byte[]> generatedClasses, ClassLoader agentLoader) {
        super(parent);
        this.generatedClasses = generatedClasses;
        this.agentLoader = agentLoader != null ? agentLoader : ARMRClassLoader.class.getClassLoader();
    }

    Class<?> findLoadedClassPublic(String name) {
        return findLoadedClass(name);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = generatedClasses.get(name);
                if (bytes != null) {
                    // ArmrEvent.load in load(), patch() and unload() becomes a link, execute or
                    // unlink event.
                    bytes = ArmrEvent.transformArmrPatch(bytes);
                    c = defineClass(name, bytes, 0, bytes.length);
                } else if (name.startsWith("valvirel.") || name.startsWith("renlera.")) {
                    c = agentLoader.loadClass(name);
                } else {
                    c = super.loadClass(name, false);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
