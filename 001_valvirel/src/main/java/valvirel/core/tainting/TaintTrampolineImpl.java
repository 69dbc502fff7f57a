/*
 * Answers each trampoline's not-tainted query by negating the matching isTainted check of the
 * TaintingService it was built with, so a null value reads as not tainted.
 */
package valvirel.core.tainting;

import valvirel.core.trampolines.TaintTrampoline;

/**
 * Answers the trampolines' taint checks from the taint service.
 */
public final class TaintTrampolineImpl extends TaintTrampoline {

    private final TaintingService taintingService;

    /**
     * Constructing it registers it as the trampoline implementation; TaintingService.initialize
     * builds it right after InitTrampolineImpl and discards the reference.
     */
    public TaintTrampolineImpl(TaintingService taintingService) {
        this.taintingService = taintingService;
    }

    @Override
    protected boolean isNotTaintedImpl(String string) {
        return !taintingService.isTainted(string);
    }

    @Override
    protected boolean isNotTaintedImpl(StringBuilder sb) {
        return !taintingService.isTainted(sb);
    }

    @Override
    protected boolean isNotTaintedImpl(StringBuffer sb) {
        return !taintingService.isTainted(sb);
    }

    @Override
    protected boolean isNotTaintedImpl(char[] chars) {
        return !taintingService.isTainted(chars);
    }

    @Override
    protected boolean isNotTaintedImpl(byte[] bytes) {
        return !taintingService.isTainted(bytes);
    }
}
