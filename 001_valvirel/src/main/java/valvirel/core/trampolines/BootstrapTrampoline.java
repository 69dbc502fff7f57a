package valvirel.core.trampolines;

/**
 * Root of every trampoline. The trampolines are loaded by the bootstrap class loader (core-t.jar),
 * so code in any class loader can call their static hooks; their implementations come from the
 * agent's class loader and register themselves when constructed. This class may reference only
 * bootstrap-visible classes.
 */
public abstract class BootstrapTrampoline {

    protected BootstrapTrampoline() {
    }

    /**
     * @param shouldVerifyClassLoadingHierarchy when true, fails unless the trampoline is a
     *        bootstrap class and the implementation comes from another class loader
     */
    protected BootstrapTrampoline(boolean shouldVerifyClassLoadingHierarchy) {
        if (shouldVerifyClassLoadingHierarchy
                && (BootstrapTrampoline.class.getClassLoader() != null || getClass().getClassLoader() == null)) {
            throw new InternalError("Invalid trampoline class loading hierarchy: " + getClass().getName());
        }
    }

    /**
     * Throws NullPointerException for null, as the hooked instance method would.
     */
    protected static void nullCheck(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }
}
