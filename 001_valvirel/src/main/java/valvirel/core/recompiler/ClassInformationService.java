package valvirel.core.recompiler;

/**
 * What the recompiler knows of the loaded classes: which are loaded, their class files and which
 * of them it must leave alone.
 */
public interface ClassInformationService {

    Class<?>[] getAllLoadedClasses();

    /** The class file the class was defined from, or null when it cannot be had. */
    ClassFileInfo getBytecodeForClass(Class<?> clazz);

    boolean isVMAnonymousClass(Class<?> clazz);

    boolean isMagicAccessorClass(Class<?> clazz);
}
