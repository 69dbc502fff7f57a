/*
 * Dispatches calls from patched code to compiled patch instances through a jump table indexed by
 * patch ID. nextPatchKey hands out keys that combine the table's timestamp (high 32 bits) with an
 * ID (low 32 bits) and grows the table as needed. installTrampoline runs a patch's load hook and
 * stores the patch in its slot, and patch looks up the key at run time and runs the stored
 * instance. updateTimestamp unloads every installed patch and starts a table with a higher
 * timestamp, so keys from older tables are ignored. A thread-local records which patch is running,
 * and each run restores the previous value so nested runs stay correct.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import java.lang.reflect.Constructor;

import valvirel.core.events.cef.CefSeverity;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ReflectionUtils;

public final class CodeBlockTrampoline {

    /**
     * Set by inject; the run, load and unload paths use it to log executions and errors.
     */
    private static CodeBlockLogger codeBlockLogger;
    public static void inject(CodeBlockLogger codeBlockLogger) {
        CodeBlockTrampoline.codeBlockLogger = codeBlockLogger;
    }

    private static final ThreadLocal<CodeImpl> CURRENT_CODE_IMPL = new ThreadLocal<>();

    /**
     * Volatile because the dispatch path reads it without locking while the synchronized methods
     * replace it; it starts at timestamp 0 with no slots.
     */
    private static volatile JumpTable currentJumpTable = new JumpTable(0, 0);
    /**
     * Guarded by the class lock; it holds the next ID nextPatchKey hands out and is reset to 0 by
     * updateTimestamp.
     */
    private static int nextPatchID;

    public static long getCurrentTimeStamp() {
        return currentJumpTable.timestamp;
    }

    private static final class JumpTable {

        static final int DEFAULT_CAPACITY = 30;

        final int timestamp;
        final CodeImpl[] patches;

        JumpTable(int tableSize) {
            // Timestamp one above the current table's; updateTimestamp uses this to make older
            // keys stale.
            this(1 + (currentJumpTable != null ? currentJumpTable.timestamp : 0), tableSize);
        }

        JumpTable(int timestamp, int tableSize) {
            this.timestamp = timestamp;
            patches = new CodeImpl[tableSize];
        }

        int size() {
            return patches.length;
        }

        /**
         * Grows by half, but never to fewer than minSize or 30 slots, and keeps the timestamp so
         * keys already issued stay valid. Size 0 asked for 2 gives 30; size 30 asked for 31 gives
         * 45.
         */
        JumpTable increaseSizeTo(int minSize) {
            minSize = Math.max(minSize, DEFAULT_CAPACITY);
            int oldSize = patches.length;
            int newSize = oldSize + (oldSize >> 1);
            if (newSize < minSize) {
                newSize = minSize;
            }
            JumpTable newJumpTable = new JumpTable(timestamp, newSize);
            System.arraycopy(patches, 0, newJumpTable.patches, 0, patches.length);
            return newJumpTable;
        }
    }

    public static FrameImpl patch(FrameImpl frame, long patchKey) throws Throwable {
        // Read once, so the timestamp check, the bounds check and the lookup all use the same
        // table even if it is replaced concurrently.
        JumpTable jumpTable = currentJumpTable;

        // A key from an older timestamp matches nothing, and the frame is returned untouched.
        if (jumpTable.timestamp == extractTimestamp(patchKey)) {
            CodeImpl[] patches = jumpTable.patches;

            int patchID = extractPatchID(patchKey);
            CodeImpl patch = null;
            if (patchID >= 0 && patchID < patches.length && (patch = patches[patchID]) != null) {
                runPatch(patch, frame, patchID);
            }
        }
        return frame;
    }

    private static void runPatch(CodeImpl patchImpl, FrameImpl frame, int patchID) throws Throwable {
        CodeImpl prevPatch = CURRENT_CODE_IMPL.get();

        CURRENT_CODE_IMPL.set(patchImpl);
        try {
            try {
                codeBlockLogger.showCodeExecution(patchImpl);
                patchImpl.patch(frame);
            } catch (OutOfMemoryError oomError) {
                // out of memory is raised in the patched frame instead of disabling the patch
                frame.raiseException(oomError);
            } catch (Throwable patchError) {
                // Clears the slot so the failing patch does not run again in the current table,
                // unless that table has since put another patch there.
                CodeImpl[] patches = currentJumpTable.patches;
                if (patchID < patches.length && patches[patchID] == patchImpl) {
                    patches[patchID] = null;
                }

                codeBlockLogger.showPatchError(patchError);
                patchImpl.ruleEventService.processRuleExecutionError(patchImpl.patchRule, stacktraceEnhancedErrorMessage(patchError), CefSeverity.VERY_HIGH);
            }
            // Whatever FrameImpl.raisedException reports for the frame, including an exception set
            // by the out-of-memory handler, is thrown on to the patched code.
            Throwable raised = FrameImpl.raisedException(frame);
            if (raised != null) {
                throw raised;
            }
        } finally {
            // Restores the outer patch when patches run nested on one thread.
            CURRENT_CODE_IMPL.set(prevPatch);
        }
    }

    /**
     * Appends the top stack frame to toString; with no stack trace it falls back to the message,
     * which may be null.
     */
    static String stacktraceEnhancedErrorMessage(Throwable throwable) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        if (stackTrace.length > 0) {
            return throwable.toString() + " " + stackTrace[0].toString();
        }
        return throwable.getMessage();
    }

    /**
     * A failed load is logged, reported as a link error and rethrown so that installTrampoline can
     * return it.
     */
    private static void runLoad(CodeImpl patchImpl) throws Throwable {
        CodeImpl prevPatch = CURRENT_CODE_IMPL.get();
        CURRENT_CODE_IMPL.set(patchImpl);

        Throwable error = null;
        try {
            patchImpl.load();
        } catch (Throwable failed) {
            error = failed;
            throw failed;
        } finally {
            CURRENT_CODE_IMPL.set(prevPatch);
            if (error != null) {
                codeBlockLogger.showPatchError(error);
                patchImpl.ruleEventService.processRuleLinkError(patchImpl.patchRule, error.toString());
            }
        }
    }

    /**
     * Success is reported as an unlink and failure as an unlink failure; the failure is then
     * rethrown to the caller.
     */
    private static void runUnload(CodeImpl patchImpl) throws Throwable {
        CodeImpl prevPatch = CURRENT_CODE_IMPL.get();
        CURRENT_CODE_IMPL.set(patchImpl);

        Throwable error = null;
        try {
            patchImpl.unload();
        } catch (Throwable failed) {
            error = failed;
            throw failed;
        } finally {
            CURRENT_CODE_IMPL.set(prevPatch);
            ArmrPatch armrPatch = patchImpl.patchRule;

            if (error == null) {
                patchImpl.ruleEventService.processRuleUnlink(armrPatch);
            } else {
                codeBlockLogger.showPatchError(error);
                patchImpl.ruleEventService.processRuleUnlinkFailure(armrPatch, error.toString());
            }
        }
    }

    static CodeImpl runNewInstance(Class<?> codeImplClass) throws Exception {
        Constructor<?> con = codeImplClass.getDeclaredConstructor(ReflectionUtils.NO_ARGUMENT_TYPES);
        // Generated classes are declared without public, so the constructor is made accessible
        // before it is called.
        con.setAccessible(true);
        return (CodeImpl) con.newInstance();
    }

    /**
     * Unloads every installed patch, ignoring unload failures, then installs a table whose
     * timestamp is one higher and restarts IDs at 0.
     */
    static synchronized void updateTimestamp(int initialSize) {
        CodeImpl[] currentPatches = currentJumpTable.patches;

        if (currentPatches != null) {
            for (CodeImpl impl : currentPatches) {
                if (impl != null) {
                    try {
                        runUnload(impl);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        currentJumpTable = new JumpTable(initialSize);
        nextPatchID = 0;
    }

    /**
     * Returns the load failure, in which case the slot stays empty, or null. A null impl or an
     * out-of-range ID also installs nothing and returns null.
     */
    static synchronized Throwable installTrampoline(long patchKey, CodeImpl impl) {
        if (impl == null) {
            return null;
        }

        try {
            runLoad(impl);
        } catch (Throwable failed) {
            return failed;
        }

        JumpTable jumpTable = currentJumpTable;
        CodeImpl[] trampolines = jumpTable.patches;

        int patchID = extractPatchID(patchKey);
        if (patchID < 0 || patchID >= trampolines.length) {
            if (BuiltInSelfTest.ARMR.isEnabled()) {
                BuiltInSelfTest.ARMR.fail("Invalid patch ID '" + patchID + "'");
            }
            return null;
        }

        trampolines[patchID] = impl;
        return null;
    }

    /**
     * With a size-0 table of timestamp 3, the first call grows it to 30 slots and returns (3L <<
     * 32) | 0; the mask stops a negative ID from sign-extending into the timestamp bits.
     */
    static synchronized long nextPatchKey() {
        long pendingPatchID = nextPatchID;
        int currentJumptableSize = currentJumpTable.size();
        nextPatchID++;
        if (nextPatchID >= currentJumptableSize) {
            currentJumpTable = currentJumpTable.increaseSizeTo(nextPatchID + 1);
        }
        return ((long) currentJumpTable.timestamp << 32) | (pendingPatchID & 0xFFFFFFFFL);
    }

    private static int extractTimestamp(long patchKey) {
        return (int) (patchKey >> 32);
    }

    private static int extractPatchID(long patchKey) {
        return (int) patchKey;
    }

    public static CodeImpl currentCodeImpl() {
        return CURRENT_CODE_IMPL.get();
    }

    /**
     * The first class in the list from ReflectionUtils.getCallerClasses that is CodeImpl or a
     * subclass supplies the loader; the result is null when none is found.
     */
    public static ClassLoader currentCodeImplLoader() {
        Class[] callers = ReflectionUtils.getCallerClasses();
        for (Class clazz : callers) {
            if (CodeImpl.class.isAssignableFrom(clazz)) {
                return clazz.getClassLoader();
            }
        }
        return null;
    }
}
