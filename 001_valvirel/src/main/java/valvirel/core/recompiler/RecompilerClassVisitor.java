package valvirel.core.recompiler;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The head of one recompilation's visitor chain: the class being recompiled, read into the method
 * consumers and then into the writer.
 */
public final class RecompilerClassVisitor extends ClassVisitor {

    private final ClassFileInfo classFile;
    private final ClassLoader loader;

    RecompilerClassVisitor(ClassFileInfo classFile, ClassLoader loader) {
        super(Opcodes.ASM9);
        this.classFile = classFile;
        this.loader = loader;
    }

    public ClassFileInfo getClassFile() {
        return classFile;
    }

    public ClassLoader getLoader() {
        return loader;
    }

    void setNext(ClassVisitor next) {
        cv = next;
    }
}
