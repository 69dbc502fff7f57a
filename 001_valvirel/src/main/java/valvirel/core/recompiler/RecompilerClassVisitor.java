package valvirel.core.recompiler;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The head of one recompilation's visitor chain: the class being recompiled, read into the method
 * consumers and then into the writer.
 */
public final class RecompilerClassVisitor extends ClassVisitor {

    private final ClassFileInfo classFile;

    RecompilerClassVisitor(ClassFileInfo classFile) {
        super(Opcodes.ASM9);
        this.classFile = classFile;
    }

    public ClassFileInfo getClassFile() {
        return classFile;
    }

    void setNext(ClassVisitor next) {
        cv = next;
    }
}
