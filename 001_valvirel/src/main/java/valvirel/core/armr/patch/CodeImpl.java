/*
 * Base class that every generated patch class extends; the load, patch and unload hooks do nothing
 * unless a snippet overrides them. CodeBlockTrampoline calls load when installing, patch for each
 * dispatch and unload when the table is replaced. saveValue and restoreValue pass through to the
 * ArmrAppImpl that owns the patch rule.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;
import renlera.impl.core.ArmrAppImpl;
import renlera.java.JavaFrame;

import valvirel.core.events.armr.ArmrRuleEventService;

public abstract class CodeImpl {

    static final String PATCH_CLASS_NAME_PREFIX = "CodeImpl";
    /**
     * Internal form of this class's name, matching the superclass of the generated patch classes.
     */
    public static final String PATCH_CLASS_SUPER_NAME_SLASH = "valvirel/core/armr/patch/CodeImpl";

    /**
     * Read by CodeBlockTrampoline to report load, unload and execution errors for this patch.
     */
    ArmrPatch patchRule;
    ArmrRuleEventService ruleEventService;

    //called when the patch is linked
    public void load() throws Throwable {
    }

    public void patch(JavaFrame frame) throws Throwable {
    }

    public void unload() throws Throwable {
    }

    @SuppressWarnings("all")
    public void saveValue(String name, Object value) {
        ((ArmrAppImpl) patchRule.getApp()).saveValue(name, value);
    }

    @SuppressWarnings("all")
    public Object restoreValue(String name) {
        return ((ArmrAppImpl) patchRule.getApp()).restoreValue(name);
    }

    public ArmrPatch getArmrPatch() {
        return patchRule;
    }
}
