/*
 * Supplies the environment-specific values that InitTrampoline requests through its overridable
 * hooks. These are the Unsafe instance from UnsafeUtils, the hash-code mask from
 * ObjectHeaderHashcodeAccess, the object-header tracing flag from TaintStore and, on Java 21 or
 * later, the JDK-internal Unsafe.
 */
package valvirel.core.env;

import valvirel.core.tainting.TaintStore;
import valvirel.core.tainting.hashcode.ObjectHeaderHashcodeAccess;
import valvirel.core.trampolines.InitTrampoline;
import valvirel.core.utils.UnsafeUtils;

public final class InitTrampolineImpl extends InitTrampoline {

    public InitTrampolineImpl(boolean shouldVerifyClassLoadingHierarchy) {
        super(shouldVerifyClassLoadingHierarchy);
    }

    @Override
    protected Object getUnsafe() {
        return UnsafeUtils.getUnsafe();
    }

    @Override
    protected Object getJdkInternalUnsafe() {
        // Calls the static getUnsafe by reflection, hence invoke(null); any failure, including
        // access errors, is rethrown as a RuntimeException. Hosts below 21 get null without an
        // attempt. Depends on getHostInfo, which throws if the JVM cannot be identified.
        if (JREInfo.getHostInfo().isJava21Plus()) {
            try {
                return Class.forName("jdk.internal.misc.Unsafe").getMethod("getUnsafe").invoke(null);
            } catch (Throwable t) {
                throw new RuntimeException("Failed to get jdk.internal.misc.Unsafe", t);
            }
        } else {
            return null;
        }
    }

    @Override
    protected long getFastHashCodeMask() {
        return ObjectHeaderHashcodeAccess.hashCodeMask;
    }

    @Override
    protected boolean isUsingObjectHeaderTracing() {
        return TaintStore.isUsingObjectHeaderTracing();
    }
}
