/*
 * Groups the patches of one class by member, keeping a list per member, a flat set of every
 * distinct patch and two flags that record whether any patch carries checksums or occurrences.
 * Patches are added with putPatch, and lockForModification then wraps the map, each list and the
 * set in unmodifiable views so that later additions fail. filter builds a new locked accessor that
 * holds only the matching patches. A shared empty subclass answers every query with empty results,
 * rejects additions and filters to itself. Equality and hashing use the slash-form class name and
 * the patch set, not the per-member grouping.
 */
package valvirel.core.armr.patch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.recompiler.MemberInfo;
import renlera.impl.utils.ObjectUtils;

class ClassPatchAccessor {

    /**
     * Shared instance for classes with no patches; its filter returns this same instance.
     */
    static final ClassPatchAccessor NO_PATCHES_FOR_CLASS = new EmptyClassPatchAccessor();

    protected final String className;
    private Map<MemberInfo, List<Patch>> memberPatches;
    private Set<Patch> allPatches;
    private boolean hasChecksum = false;
    private boolean hasOccurrences = false;

    protected ClassPatchAccessor() {
        this.className = "";
        this.memberPatches = Collections.emptyMap();
        this.allPatches = Collections.emptySet();
    }

    ClassPatchAccessor(String className) {
        // Dotted names are stored in slash form, so "a.b.C" and "a/b/C" build accessors with the
        // same className.
        this.className = className.replace('.', '/');
        this.memberPatches = new HashMap<>();
        this.allPatches = new HashSet<>();
    }

    /**
     * A patch added under two members appears in both lists but is counted once by totalPatches,
     * because the set drops duplicates; the two flags only ever turn on.
     */
    void putPatch(MemberInfo memberInfo, Patch patch) {
        List<Patch> list = memberPatches.get(memberInfo);

        if (list == null) {
            list = new ArrayList<>();
            memberPatches.put(memberInfo, list);
        }

        list.add(patch);
        allPatches.add(patch);
        if (!patch.getChecksums().isEmpty()) {
            hasChecksum = true;
        }
        if (patch.getOccurrences().length != 0) {
            hasOccurrences = true;
        }
    }

    int totalPatches() {
        return allPatches.size();
    }

    public Set<Patch> getAllPatches() {
        // Before locking the field is a HashSet, so callers get a read-only view; after locking,
        // or for the no-argument constructor, the field is already unmodifiable and is returned as
        // is.
        return allPatches instanceof HashSet ? Collections.unmodifiableSet(allPatches) : allPatches;
    }

    public boolean isEmpty() {
        return allPatches.isEmpty();
    }

    List<Patch> getPatchesForMember(MemberInfo member) {
        List<Patch> patches = memberPatches.get(member);
        return (patches != null) ? patches : Collections.emptyList();
    }

    boolean hasChecksum() {
        return hasChecksum;
    }

    boolean hasOccurrences() {
        return hasOccurrences;
    }

    void lockForModification() {
        // Putting a new value for an existing key is not a structural change, so the keySet
        // iteration continues while each list is replaced by its unmodifiable view.
        for (MemberInfo mi : memberPatches.keySet()) {
            List<Patch> patches = Collections.unmodifiableList(memberPatches.get(mi));
            memberPatches.put(mi, patches);
        }
        memberPatches = Collections.unmodifiableMap(memberPatches);
        allPatches = Collections.unmodifiableSet(allPatches);
    }

    /**
     * Always returns a new locked accessor with the same class name, even when nothing matches;
     * members with no matching patch get no entry at all.
     */
    ClassPatchAccessor filter(PatchMatcher<?> matcher) {
        if (isEmpty()) {
            ClassPatchAccessor emptyPatches = new ClassPatchAccessor(className);
            emptyPatches.lockForModification();
            return emptyPatches;
        } else {
            ClassPatchAccessor filteredPatches = new ClassPatchAccessor(className);

            for (MemberInfo mi : memberPatches.keySet()) {
                for (Patch patch : memberPatches.get(mi)) {
                    if (matcher.matches(patch)) {
                        filteredPatches.putPatch(mi, patch);
                    }
                }
            }
            filteredPatches.lockForModification();
            return filteredPatches;
        }
    }

    @Override
    public String toString() {
        return "ClassPatchInfo[" + className + ":" + memberPatches + "]";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof ClassPatchAccessor)) {
            return false;
        }

        ClassPatchAccessor otherClassPatchAccessor = (ClassPatchAccessor) other;
        return ObjectUtils.equals(this.className, otherClassPatchAccessor.className)
                && this.allPatches.equals(otherClassPatchAccessor.allPatches);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(className, allPatches);
    }

    private static final class EmptyClassPatchAccessor extends ClassPatchAccessor {

        private static final Set<Patch> EMPTY_PATCH_SET = Collections.emptySet();

        EmptyClassPatchAccessor() {
        }

        @Override
        void putPatch(MemberInfo memberInfo, Patch patch) {
            throw new UnsupportedOperationException("Cannot add patches to EmptyClassPatchAccessor");
        }

        @Override
        int totalPatches() {
            return 0;
        }

        @Override
        public Set<Patch> getAllPatches() {
            return EMPTY_PATCH_SET;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        List<Patch> getPatchesForMember(MemberInfo member) {
            return Collections.emptyList();
        }

        @Override
        boolean hasChecksum() {
            return false;
        }

        @Override
        boolean hasOccurrences() {
            return false;
        }

        @Override
        void lockForModification() {
        }

        @Override
        ClassPatchAccessor filter(PatchMatcher<?> matcher) {
            return NO_PATCHES_FOR_CLASS;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof ClassPatchAccessor)) {
                return false;
            }

            ClassPatchAccessor otherAccessor = (ClassPatchAccessor) other;
            // Equal to any accessor, of either type, that has no patches and the same class name;
            // hashCode is inherited.
            return otherAccessor.isEmpty() && this.className.equals(otherAccessor.className);
        }
    }
}
