/*
 * Abstract base that keeps the first constructed subclass instance in the package-visible impl
 * field and declares hooks for unsafe handles, a hash-code mask and a header-tracing flag.
 */
package valvirel.core.trampolines;

/**
 * 在类加载未成熟之前一些基础功能，需要提前获取实现，相关的工作，放到这一步
 */
public abstract class InitTrampoline extends BootstrapTrampoline {
    static InitTrampoline impl;
    protected InitTrampoline(boolean shouldVerifyClassLoadingHierarchy) {
        super(shouldVerifyClassLoadingHierarchy);
        if (impl == null) {
            impl = this;
        }
    }


    protected abstract Object getUnsafe();
    protected abstract Object getJdkInternalUnsafe();
    protected abstract long getFastHashCodeMask();
    protected abstract boolean isUsingObjectHeaderTracing();

}
