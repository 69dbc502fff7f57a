/*
 * Tracks which patches were applied and which were consumed at a location without being applied.
 * Both sets are created only when first needed, and the getters return read-only views or an empty
 * set. Applying a patch removes it from the suppressed set, and logNonLinkedPatches reports the
 * patches still suppressed before handing the active set to the occurrences controller, when there
 * is one.
 */
package valvirel.core.armr.patch;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PatchController {

    private HashSet<Patch> activePatches;
    private HashSet<Patch> suppressedPatches;
    private final PatchOccurrencesController occurrencesController;

    PatchController(PatchOccurrencesController occurrencesController) {
        this.occurrencesController = occurrencesController;
    }

    /**
     * Recorded only when the patch is consumed, at least one patch has already been applied and
     * this one is not active; before the first markApplied nothing is recorded.
     */
    void markSuppressedPatch(Patch patch, boolean isConsumed) {
        if (!isConsumed) {
            return;
        }

        if (activePatches != null && !activePatches.contains(patch)) {
            if (suppressedPatches == null) {
                suppressedPatches = new HashSet<>();
            }

            suppressedPatches.add(patch);
        }
    }

    void markApplied(Patch patch) {
        if (activePatches == null) {
            activePatches = new HashSet<>();
        }
        // onApplied fires only the first time a given patch is applied.
        if (!activePatches.contains(patch)) {
            patch.onApplied();
        }
        activePatches.add(patch);

        if (suppressedPatches != null) {
            suppressedPatches.remove(patch);
        }
    }

    /**
     * Each patch is notified only when the list holds two or more patches.
     */
    void markPatchesOnSameLocation(List<Patch> patches) {
        if (patches.size() > 1) {
            for (Patch patch : patches) {
                patch.onMultiplePatchesAtTheSameLocation();
            }
        }
    }

    void logNonLinkedPatches() {
        if (suppressedPatches == null) {
            return;
        }

        for (Patch patch : suppressedPatches) {
            // Patches the occurrences controller reports as outside their counter bounds are not
            // reported as suppressed.
            if (occurrencesController == null || !occurrencesController.isPatchOutOfCounterBounds(patch)) {
                patch.onSuppressedByOtherPatchAtTheSameLocation();
            }
        }

        if (occurrencesController != null) {
            occurrencesController.logNonLinkedPatches(activePatches == null ? Collections.emptySet() : activePatches);
        }
    }

    boolean isPatchActive(Patch patch) {
        return (activePatches == null) ? false : activePatches.contains(patch);
    }

    public Set<Patch> getSuppressedPatches() {
        if (suppressedPatches == null) {
            return Collections.emptySet();
        }

        return Collections.unmodifiableSet(suppressedPatches);
    }

    public Set<Patch> getActivePatches() {
        if (activePatches == null) {
            return Collections.emptySet();
        }

        return Collections.unmodifiableSet(activePatches);
    }
}
