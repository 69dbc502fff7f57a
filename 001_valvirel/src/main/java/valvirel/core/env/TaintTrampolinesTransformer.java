/*
 * Rewrites the bytecode of the TaintTrampoline class as it is defined, so that it works through
 * jdk.internal.misc.Unsafe instead of sun.misc.Unsafe on Java 21 and later. registerTransformer
 * first exports jdk.internal.misc to the trampoline's module and then adds the transformer.
 * transform returns null for every other class and passes the target through a class visitor. That
 * visitor retypes the UNSAFE field to Object and hands the static initializer and isMaybeTainted
 * to two method visitors. Each rewrite records a count and a duration metric, tagged with the
 * class file's major version and whether the rewrite finished.
 */
package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.metrics.Metrics;
import valvirel.core.recompiler.RecompilerClassWriter;
import valvirel.core.trampolines.BootstrapTrampoline;
import valvirel.otel.Attributes;

public class TaintTrampolinesTransformer implements ClassFileTransformer, Opcodes {

    /**
     * Slash-separated internal name, as passed to transform; it is matched exactly, so only this
     * one class is rewritten.
     */
    private static final String TARGET_CLASS_NAME = "valvirel/core/trampolines/TaintTrampoline";

    private static final String CLINIT_METHOD_NAME = "<clinit>";
    private static final String UNSAFE_FIELD_NAME = "UNSAFE";
    private static final String GET_UNSAFE_METHOD_NAME = "getUnsafe";
    private static final String IS_MAYBE_TAINTED_METHOD_NAME = "isMaybeTainted";
    private static final String GET_LONG_METHOD_NAME = "getLong";
    private static final String GET_JDK_INTERNAL_UNSAFE_METHOD_NAME = "getJdkInternalUnsafe";

    private static final String JAVA_LANG_OBJECT_NAME = "java/lang/Object";
    /**
     * Field descriptor form of Object, used for the UNSAFE declaration and for its reads and
     * writes in the two rewritten methods.
     */
    private static final String JAVA_LANG_OBJECT_DESCRIPTOR = "L" + JAVA_LANG_OBJECT_NAME + ';';
    private static final String SUN_UNSAFE_CLASS_NAME = "sun/misc/Unsafe";
    private static final String JDK_UNSAFE_CLASS_NAME = "jdk/internal/misc/Unsafe";

    public static void registerTransformer(Instrumentation instr) {
        // On older runtimes nothing is registered, so the trampoline keeps its sun.misc.Unsafe
        // code.
        if (JREInfo.getHostInfo().isJava21Plus()) {
            // The rewritten class is in the bootstrap loader's unnamed module, which java.base does
            // not export jdk.internal.misc to.
            instr.redefineModule(Object.class.getModule(), Collections.<Module>emptySet(),
                    Collections.singletonMap("jdk.internal.misc", Collections.singleton(BootstrapTrampoline.class.getModule())),
                    Collections.<String, Set<Module>>emptyMap(), Collections.<Class<?>>emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
            // Added without retransform support, so it sees only classes defined after this call;
            // the trampoline must be defined later for the rewrite to take effect.
            instr.addTransformer(new TaintTrampolinesTransformer());
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

        // Only need to patch the taint trampoline
        if (!className.equals(TARGET_CLASS_NAME)) {
            // A null result tells the instrumentation to keep the class bytes unchanged.
            return null;
        }

        ClassReader reader = new ClassReader(classfileBuffer);
        ClassWriter writer = new RecompilerClassWriter(reader);

        boolean isSuccess = false;
        long startTime = System.nanoTime();

        try {
            // The frames are kept: no rewrite changes a type they record, and a writer that does not
            // compute frames would otherwise leave the class without them, which fails verification.
            reader.accept(new TaintTrampolinesClassVisitor(writer), 0);
            byte[] newCode = writer.toByteArray();

            // Set only after the bytes exist, so an exception from accept or toByteArray is still
            // recorded, with success false, and then propagates.
            isSuccess = true;

            return newCode;
        } finally {
            double durationMs = (System.nanoTime() - startTime) / 1e6;

            // Offset 6 of a class file holds its major version, for example 65 for a Java 21
            // class, read here from the original bytes.
            Attributes attributes = Attributes.of(Metrics.RECOMPILER_TYPE, "taint_trampolines",
                    Metrics.CLASS_VERSION, (long) reader.readUnsignedShort(6), Metrics.SUCCESS, isSuccess);
            Metrics.RECOMPILER_CLASSES_RECOMPILED_COUNTER.add(1, attributes);
            Metrics.RECOMPILER_CLASSES_RECOMPILE_DURATION.record(durationMs, attributes);
        }
    }

    private static final class TaintTrampolinesClassVisitor extends ClassVisitor {

        public TaintTrampolinesClassVisitor(ClassWriter writer) {
            super(Opcodes.ASM9, writer);
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
            // Declare the UNSAFE field as java.lang.Object instead of its original Unsafe type.
            if (name.equals(UNSAFE_FIELD_NAME)) {
                // Typing the field as Object lets it hold the jdk.internal.misc.Unsafe instance
                // that the rewritten initializer stores.
                descriptor = JAVA_LANG_OBJECT_DESCRIPTOR;
            }

            return super.visitField(access, name, descriptor, signature, value);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            // The writer's visitor is created first and then wrapped, so the rewritten
            // instructions still flow into the output method.
            MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
            if (name.equals(CLINIT_METHOD_NAME)) {
                return new ClinitMethodVisitor(mv);
            } else if (name.equals(IS_MAYBE_TAINTED_METHOD_NAME)) {
                return new IsMaybeTaintedMethodVisitor(mv);
            }

            return mv;
        }
    }

    /**
     * Rewrites the static initializer so that the Unsafe accessor call is redirected, its cast is
     * dropped, and the result is stored into the Object-typed field.
     */
    private static final class ClinitMethodVisitor extends MethodVisitor {

        public ClinitMethodVisitor(MethodVisitor mv) {
            super(Opcodes.ASM9, mv);
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
            // Access the UNSAFE field through its java.lang.Object descriptor.
            if (name.equals(UNSAFE_FIELD_NAME)) {
                super.visitFieldInsn(opcode, owner, name, JAVA_LANG_OBJECT_DESCRIPTOR);
            } else {
                super.visitFieldInsn(opcode, owner, name, descriptor);
            }
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
            // Call the jdk.internal.misc.Unsafe accessor instead of the original one
            if (name.equals(GET_UNSAFE_METHOD_NAME)) {
                // Only the name changes and the descriptor is reused, so the replacement accessor
                // must have the same descriptor as the call it replaces.
                name = GET_JDK_INTERNAL_UNSAFE_METHOD_NAME;
            }

            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            // Drop the cast to sun.misc.Unsafe
            if (opcode == CHECKCAST && type.equals(SUN_UNSAFE_CLASS_NAME)) {
                // Do nothing
            } else {
                super.visitTypeInsn(opcode, type);
            }
        }
    }

    /**
     * Rewrites isMaybeTainted so that each UNSAFE read is cast back to jdk.internal.misc.Unsafe
     * and getLong is invoked on that type.
     */
    private static final class IsMaybeTaintedMethodVisitor extends MethodVisitor {

        public IsMaybeTaintedMethodVisitor(MethodVisitor mv) {
            super(Opcodes.ASM9, mv);
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
            if (name.equals(UNSAFE_FIELD_NAME)) {
                super.visitFieldInsn(opcode, owner, name, JAVA_LANG_OBJECT_DESCRIPTOR);
                // The cast follows the read immediately, so the receiver of the later getLong call
                // already has the type that the rewritten owner declares.
                super.visitTypeInsn(CHECKCAST, JDK_UNSAFE_CLASS_NAME);
            } else {
                super.visitFieldInsn(opcode, owner, name, descriptor);
            }
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
            // Call the jdk.internal.misc.Unsafe accessor instead of the original one
            if (name.equals(GET_UNSAFE_METHOD_NAME)) {
                name = GET_JDK_INTERNAL_UNSAFE_METHOD_NAME;
            }

            if (name.equals(GET_LONG_METHOD_NAME)) {
                // Only the owner moves; the name and descriptor stay, so jdk.internal.misc.Unsafe
                // must offer getLong with the descriptor of the call being rewritten.
                owner = JDK_UNSAFE_CLASS_NAME;
            }

            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }
    }
}
