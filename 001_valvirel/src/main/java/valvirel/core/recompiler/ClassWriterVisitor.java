package valvirel.core.recompiler;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * The end of a recompilation's visitor chain. It keeps the class's constant pool, so unchanged
 * methods are copied as they are, unless the pool has more entries than the threshold: then the
 * class is written with a new pool holding only what is used. Frames are kept as visited; the
 * maxima are computed, since the consumers add code.
 */
public final class ClassWriterVisitor extends ClassVisitor {

    private final RecompilerClassWriter writer;

    public ClassWriterVisitor(RecompilerClassVisitor clazz, int compactConstantPoolThreshold) {
        this(makeWriter(clazz.getClassFile().getReader(), compactConstantPoolThreshold));
    }

    private ClassWriterVisitor(RecompilerClassWriter writer) {
        super(Opcodes.ASM9, writer);
        this.writer = writer;
    }

    private static RecompilerClassWriter makeWriter(ClassReader reader, int compactConstantPoolThreshold) {
        if (compactConstantPoolThreshold > 0 && reader.getItemCount() > compactConstantPoolThreshold) {
            return new RecompilerClassWriter(ClassWriter.COMPUTE_MAXS);
        }
        return new RecompilerClassWriter(reader, ClassWriter.COMPUTE_MAXS);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        writer.visitAndRecord(version, access, name, signature, superName, interfaces);
    }

    public byte[] toByteArray() {
        return writer.toByteArray();
    }
}
