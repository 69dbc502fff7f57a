/*
 * Builds the set of internal names once from the given classes, then answers membership by string,
 * so callers match a class by name without needing its Class object.
 */
package valvirel.core.utils;

import java.util.HashSet;

/**
 * A fixed set of class names, matched in internal (slash) form.
 */
public final class ClassNameMatcher {

    private final HashSet<String> slashNames = new HashSet<>();

    private ClassNameMatcher() {
    }

    public static ClassNameMatcher forClasses(Class<?>[] classes) {
        ClassNameMatcher matcher = new ClassNameMatcher();
        for (Class<?> clazz : classes) {
            // Duplicate classes collapse into one entry; an empty array gives a matcher that
            // matches nothing.
            matcher.slashNames.add(ClassSlashName.convert(clazz));
        }
        return matcher;
    }

    public boolean containsSlashName(String slashName) {
        return slashNames.contains(slashName);
    }
}
