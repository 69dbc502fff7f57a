package valvirel.core.utils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A fixed set of classes, matched by identity.
 */
public final class ClassMatcher {

    private final Set<Class<?>> classes = Collections.newSetFromMap(new IdentityHashMap<Class<?>, Boolean>());

    public ClassMatcher(Class<?>... classes) {
        Collections.addAll(this.classes, classes);
    }

    /** False for null, e.g. a class being loaded for the first time. */
    public boolean contains(Class<?> clazz) {
        return clazz != null && classes.contains(clazz);
    }
}
