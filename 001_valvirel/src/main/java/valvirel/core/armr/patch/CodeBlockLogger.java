package valvirel.core.armr.patch;

import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Shows what happens to patch code: compilations and runs in the VM log, errors on the console.
 */
public class CodeBlockLogger {

    void showCompilation(String function, String location, String source) {
        VMLog.debug(LogCategory.ARMR, "compiling the patch at " + location + " for " + function + ":\n" + source);
    }

    void showCodeExecution(CodeImpl codeImpl) {
        VMLog.debug(LogCategory.ARMR, "running " + codeImpl.getArmrPatch());
    }

    void showPatchError(Object error) {
        ConsoleLogger.getInstance().warning(error.toString());
        if (error instanceof Throwable) {
            VMLog.error(LogCategory.ARMR, (Throwable) error);
        }
    }
}
