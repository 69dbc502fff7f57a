package valvirel.core.trampolines;

/**
 * Bootstrap entry of exception tracing: the code TraceExceptionsTransformer instruments calls
 * traceThrow before each athrow and traceCatch at each handler, from any class loader.
 */
public abstract class TraceExceptionsTrampoline extends BootstrapTrampoline {

    /** The first instance; calls before it exists are dropped. */
    private static TraceExceptionsTrampoline impl;

    protected TraceExceptionsTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract void traceCatchImpl(Throwable exception, String caller);

    protected abstract void traceThrowImpl(Throwable exception, String caller);

    public static void traceThrow(Throwable exception, String caller) {
        final TraceExceptionsTrampoline current = impl;
        if (current != null) current.traceThrowImpl(exception, caller);
    }

    public static void traceCatch(Throwable exception, String caller) {
        final TraceExceptionsTrampoline current = impl;
        if (current != null) current.traceCatchImpl(exception, caller);
    }
}
