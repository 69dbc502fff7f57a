/*
 * Holds an ARMR patch rule together with its compiled code. It passes the rule's checksums and
 * occurrence numbers on to callers. Its callbacks log when the patch is linked, when it shares a
 * location with other patches, or when another patch holds that location. toString reuses the
 * rule's text in all of those messages.
 */
package valvirel.core.armr.patch;

import java.util.List;

import renlera.api.patch.ArmrPatch;

import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * A patch rule with its compiled code. Patches are compared by identity.
 */
class Patch {

    final ArmrPatch rule;
    final CodeBlock codeBlock;

    Patch(ArmrPatch rule, CodeBlock codeBlock) {
        this.rule = rule;
        this.codeBlock = codeBlock;
    }

    List<String> getChecksums() {
        return rule.getChecksums();
    }

    int[] getOccurrences() {
        return rule.getOccurrences();
    }

    void onApplied() {
        VMLog.info(LogCategory.ARMR, "linked " + rule + " at " + rule.getLocation());
    }

    void onMultiplePatchesAtTheSameLocation() {
        ConsoleLogger.getInstance().warning("several patches at " + rule.getLocation() + ", including " + rule);
    }

    void onSuppressedByOtherPatchAtTheSameLocation() {
        ConsoleLogger.getInstance().warning(rule + " not linked: another patch holds " + rule.getLocation());
    }

    @Override
    public String toString() {
        return rule.toString();
    }
}
