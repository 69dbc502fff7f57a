package valvirel.core.armr.patch;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Counts how often each patch's location was met (once per class loader defining the class) and
 * tells whether the current count is one of the patch's occurrences.
 */
class PatchOccurrencesController {

    private final Map<Patch, AtomicInteger> counters = new ConcurrentHashMap<>();

    /**
     * Counts one more meeting of the patch's location.
     */
    void count(Patch patch) {
        counters.computeIfAbsent(patch, p -> new AtomicInteger()).incrementAndGet();
    }

    /**
     * True when the patch has occurrences and its current count is not one of them.
     */
    boolean isPatchOutOfCounterBounds(Patch patch) {
        int[] occurrences = patch.getOccurrences();
        if (occurrences.length == 0) {
            return false;
        }
        AtomicInteger counter = counters.get(patch);
        int count = counter == null ? 0 : counter.get();
        for (int occurrence : occurrences) {
            if (occurrence == count) {
                return false;
            }
        }
        return true;
    }

    void logNonLinkedPatches(Set<Patch> active) {
        for (Map.Entry<Patch, AtomicInteger> entry : counters.entrySet()) {
            Patch patch = entry.getKey();
            if (!active.contains(patch) && isPatchOutOfCounterBounds(patch)) {
                VMLog.info(LogCategory.ARMR, patch + " not linked at occurrence " + entry.getValue()
                        + " of " + patch.rule.getLocation() + ", linked only at " + Arrays.toString(patch.getOccurrences()));
            }
        }
    }
}
