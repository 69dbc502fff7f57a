package valvirel.core.trampolines;

/**
 * Bootstrap entry of ARMR patches: a patched method's first instructions call patch with the
 * patch key, the receiver (null when static or in a constructor) and the boxed arguments, from any
 * class loader. The core's implementation runs the patch code.
 */
public abstract class ArmrPatchTrampoline extends BootstrapTrampoline {

    /** The last instance; calls before it exists are dropped. */
    private static volatile ArmrPatchTrampoline impl;

    protected ArmrPatchTrampoline() {
        impl = this;
    }

    protected abstract void patchImpl(long patchKey, Object self, Object[] arguments) throws Throwable;

    public static void patch(long patchKey, Object self, Object[] arguments) throws Throwable {
        final ArmrPatchTrampoline current = impl;
        if (current != null) current.patchImpl(patchKey, self, arguments);
    }
}
