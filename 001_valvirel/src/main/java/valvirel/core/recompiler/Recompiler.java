package valvirel.core.recompiler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Recompiles classes through the method consumers and has the platform reload them.
 */
public abstract class Recompiler {

    protected final ClassInformationService classInformationService;

    protected Recompiler(ClassInformationService classInformationService) {
        this.classInformationService = classInformationService;
    }

    /** Has the platform reload the classes, which recompiles them. */
    public abstract void reloadAll(Set<Class> classes);

    /** The writer the recompiled class is written to. */
    protected abstract ClassWriterVisitor makeClassWriter(RecompilerClassVisitor clazz);

    protected static Set<Class> makeContainerForClasses(List<Class> classes) {
        return new HashSet<>(classes);
    }

    protected static HashSet<Class> makeContainerForClasses(int size) {
        return new HashSet<>(Math.max(16, size * 4 / 3 + 1));
    }
}
