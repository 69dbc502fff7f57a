/*
 * Instruments throw and catch sites so that exceptions passing through them are reported to
 * TraceExceptions through the trampoline class. initialize runs only when TraceExceptions.ENABLED
 * is set, and only once. It loads the trampoline implementation and registers a
 * retransform-capable transformer. When the valvirel.core.env.TraceExceptions.redefine property is
 * true, it also retransforms the already-loaded classes that are allowed. transform passes each
 * class through ClassVisitorImpl, whose per-method MethodVisitorImpl inserts traceThrow before
 * athrow and traceCatch at handler entry, as the traceThrows and traceCatches flags allow. A
 * CatchBlock chain lets the method visitor recognise handler labels, and classes with no inserted
 * call come back as null and stay unchanged.
 */
package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.RecompilerClassWriter;
import valvirel.core.trampolines.TraceExceptionsTrampoline;
import valvirel.core.utils.ClassMatcher;

public final class TraceExceptionsTransformer implements ClassFileTransformer, Opcodes {

    /* ================================================================================================================
     * Initialization
     * ============================================================================================================= */

    private static final String[] PRELOAD_CLASS_LIST = { "java.lang.Long" };

    static {
        //Preload and initialize the listed classes and their nested classes
        try {
            // A null loader means the bootstrap loader and true runs static initializers, so these
            // classes and their nested classes are initialized during this class's own
            // initialization, before initialize can add the transformer.
            for (String next: PRELOAD_CLASS_LIST) {
                Class<?> clazz = Class.forName(next, true, null);
                for (Class<?> inner: clazz.getDeclaredClasses())
                    Class.forName(inner.getName(), true, null);
            }
        } catch (ClassNotFoundException unknown) {
            throw new AssertionError(unknown.toString());
        }
    }

    private static boolean initialized;

    public static void initialize(Instrumentation instrumentation) {
        if (!TraceExceptions.ENABLED || initialized) return;

        // Set before any work, so a later call returns at once even if this one throws during
        // retransformation.
        initialized = true;
        //Load the trampoline class before adding the transformer
        new TraceExceptionsTrampolineImpl();
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; if the
        // property is unset, already-loaded classes are left as they are.
        boolean redefine = Boolean.getBoolean("valvirel.core.env.TraceExceptions.redefine");

        boolean canRetransform = true;
        // Retransform capability is required for the retransformClasses call below, and it also
        // routes any later retransformation through this transformer.
        instrumentation.addTransformer(new TraceExceptionsTransformer(), canRetransform);

        if (redefine) {
            try {
                Class<?>[] allClasses = instrumentation.getAllLoadedClasses();
                // Filters in place by moving each kept class to the next front slot; with 5 loaded
                // classes and 2 skipped, kept ends at 3 and only the first 3 slots are copied out.
                int kept = 0;
                for (int i = 0; i < allClasses.length; i++) {
                    Class<?> next = allClasses[i];
                    // Primitive, array and unmodifiable classes cannot be retransformed, so they
                    // are dropped here together with the exclusion list.
                    if (DONT_TRANSFORM.contains(next) || next.isPrimitive() || next.isArray()
                            || !instrumentation.isModifiableClass(next)) continue;
                    allClasses[kept++] = next;
                }
                if (kept < allClasses.length) {
                    Class<?>[] newClasses = new Class<?>[kept];
                    System.arraycopy(allClasses, 0, newClasses, 0, kept);
                    allClasses = newClasses;
                }
                instrumentation.retransformClasses(allClasses);
            } catch (Throwable failure) {
                // Any failure, including one raised inside the retransformation, surfaces as an
                // InternalError that carries the original as its cause.
                InternalError ie = new InternalError();
                ie.initCause(failure);
                throw ie;
            }
        }
    }

    /**
     * The transformer's own machinery and the core classes it touches while tracing; transform
     * returns null for them, and the redefine pass leaves them out.
     */
    private static final ClassMatcher DONT_TRANSFORM = new ClassMatcher(
            Object.class,
            Class.class,
            Throwable.class,
            TraceExceptions.class,
            TraceExceptionsTrampoline.class,
            TraceExceptionsTransformer.class,
            TraceExceptionsTrampolineImpl.class,
            ClassVisitorImpl.class,
            MethodVisitorImpl.class,
            CatchBlock.class);

    /* ================================================================================================================
     * ClassFileTransformer implementation
     * ============================================================================================================= */

    /**
     * Instruments the throw and catch sites of the class.
     *
     * @param loader is not used.
     * @param slashName the name of the class being transformed
     * @param clazz the class being redefined; excluded classes are not transformed.
     * @param protectionDomain is not used.
     * @param code is the 'byte[]' containing the bytecode of the class being transformed.
     * @return The transformed class, or <code>null</code>.
     *
     * @throws IllegalClassFormatException if the <code>code</code> class file is malformed.
     */
    @Override
    public byte[] transform(final ClassLoader loader, String slashName, final Class clazz,
            final ProtectionDomain protectionDomain,
            final byte[] code) throws IllegalClassFormatException {

        if (DONT_TRANSFORM.contains(clazz)) return null;
        // Nameless classes are skipped unless traceNullNameClasses is set; in that case the name
        // is read from the class bytes for the error message.
        if (slashName == null && !TraceExceptions.traceNullNameClasses) return null;

        try {
            //create the ClassReader
            ClassReader reader = new ClassReader(code);
            //Check the class name
            if (slashName == null) slashName = reader.getClassName();
            //create the ClassWriter
            ClassWriter writer = new RecompilerClassWriter(reader);
            //Create the class visitor
            ClassVisitorImpl visitor = new ClassVisitorImpl(writer);
            //Visit the reader; frames are kept, since the catch hooks of version 51+ classes follow the handler frames
            reader.accept(visitor, 0);

            if (!visitor.modified) return null;
            return writer.toByteArray();
        } catch (Throwable failure) {
            // Errors are printed and swallowed, so the class is defined from its original bytes
            // instead of failing to load.
            System.err.println("Oceanic Agent error (TraceExceptions): transform failed for '" +
                    slashName + "'");
            failure.printStackTrace();
        }
        return null;
    }


    /* ================================================================================================================
     * Trampoline implementation
     * ============================================================================================================= */
    static final class TraceExceptionsTrampolineImpl extends TraceExceptionsTrampoline {
        protected void traceCatchImpl(Throwable exception, String caller) {
            TraceExceptions.traceCatch(exception, caller);
        }
        protected void traceThrowImpl(Throwable exception, String caller) {
            TraceExceptions.traceThrow(exception, caller);
        }
    }

    /* ================================================================================================================
     * ClassVisitorImpl
     * ============================================================================================================= */

    static final class ClassVisitorImpl extends ClassVisitor {

        /**
         * Major version of the visited class, compared with V1_7 (51) to decide whether catch
         * hooks must wait for a stack map frame.
         */
        int majorVersion;
        String className;
        boolean modified;

        ClassVisitorImpl(ClassWriter writer) {
            super(Opcodes.ASM9, writer);
        }

        @Override
        public void visit(int version, int access, String name,String signature, String superName,
                String[] interfaces) {
            // ASM keeps the minor version in the high 16 bits and the major version in the low 16;
            // the char cast keeps the low half, so a Java 8 class gives 52 whatever its minor
            // version.
            majorVersion = (char)version;
            className = name;
            super.visit(version, access, name, signature, superName, interfaces);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            return new MethodVisitorImpl(this, super.visitMethod(access, name, desc, signature, exceptions));
        }
    }


    /* ================================================================================================================
     * MethodVisitorImpl
     * ============================================================================================================= */

    static final class MethodVisitorImpl extends MethodVisitor {

        private final ClassVisitorImpl classVisitor;
        /**
         * Handler labels of this method with their catch types, filled by visitTryCatchBlock; ASM
         * reports try-catch blocks before the labels they name, so the chain is complete when a
         * handler label arrives.
         */
        private CatchBlock catchBlockChain;
        /**
         * A handler already reached at its label that still waits for the frame following it
         * before the hook can be inserted.
         */
        private CatchBlock pendingCatchBlockForFrame;
        /**
         * Largest number of extra operand stack slots that any inserted sequence needs; visitMaxs
         * adds it to the method's max stack.
         */
        private int addStack;

        MethodVisitorImpl(ClassVisitorImpl cv, MethodVisitor mv) {
            super(Opcodes.ASM9, mv);
            this.classVisitor = cv;
        }

        @Override
        public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) { }

        @Override
        public void visitFrame(int type, int nLocal, Object[] locals, int nStack, Object[] stack) {
            super.visitFrame(type, nLocal, locals, nStack, stack);

            // For class versions 51 and later, the catch hook of a handler is injected
            // after the handler's frame, whose stack holds the caught exception.
            if (pendingCatchBlockForFrame != null) {
                // At handler entry the frame's stack holds only the caught exception, whose type
                // ASM gives as an internal name; injecting after the frame keeps that frame
                // describing the handler's entry point.
                injectCatchHook(pendingCatchBlockForFrame, (String)stack[0]);
                pendingCatchBlockForFrame = null;
            }
        }

        @Override
        public void visitInsn(int opcode) {
            // DUP and LDC push two values over the thrown exception, hence two extra slots;
            // traceThrow pops both and leaves the original reference for athrow.
            if (TraceExceptions.traceThrows && opcode == ATHROW) {
                classVisitor.modified = true;
                addStack = Math.max(2, addStack);
                //[...,T]
                super.visitInsn(DUP);
                //[...,T,T]
                super.visitLdcInsn(classVisitor.className.replace('/', '.'));
                //[...,T,T,C]
                super.visitMethodInsn(INVOKESTATIC, "valvirel.core.trampolines.TraceExceptionsTrampoline".replace('.', '/'),
                        "traceThrow", "(Ljava/lang/Throwable;Ljava/lang/String;)V", false);
                //[...,T]
            }
            super.visitInsn(opcode);
        }

        @Override
        public void visitLabel(Label label) {
            super.visitLabel(label);
            // Only labels recorded as handler targets are hooked; ordinary branch targets find no
            // CatchBlock.
            if (TraceExceptions.traceCatches) {
                if (catchBlockChain == null) return;
                CatchBlock block = catchBlockChain.getCatchBlockFor(label);
                if (block == null) return;

                // Classes of version 51 and later must carry stack map frames, and ASM visits a
                // handler's frame right after its label, so the hook is deferred to visitFrame.
                if (classVisitor.majorVersion >= V1_7) {
                    pendingCatchBlockForFrame = block;
                } else {
                    // Older classes have no frames, so the hook goes right after the label, where
                    // the caught exception is the only stack value.
                    injectCatchHook(block, null);
                }
            }
        }

        private void injectCatchHook(CatchBlock block, String frameType) {
            //inject instructions to trace the caught exception
            classVisitor.modified = true;
            // The sequence leaves the caught exception on top, where the handler's own first
            // instruction expects it.
            addStack = Math.max(3, addStack);
            //[...,T]
            super.visitInsn(DUP);
            //[...,T,T]
            super.visitLdcInsn(classVisitor.className.replace('/', '.'));
            //[...,T,T,C]
            super.visitMethodInsn(INVOKESTATIC, "valvirel.core.trampolines.TraceExceptionsTrampoline".replace('.', '/'), "traceCatch", "(Ljava/lang/Throwable;Ljava/lang/String;)V", false);
            //[...,T]
        }

        @Override
        public void visitTryCatchBlock(Label start, Label end, Label catchLabel, String catchType) {
            super.visitTryCatchBlock(start, end, catchLabel, catchType);
            if (TraceExceptions.traceCatches) {
                // The first node starts with no label and claims the first handler recorded.
                if (catchBlockChain == null) catchBlockChain = new CatchBlock(null);
                catchBlockChain.addToCatchBlock(catchLabel, catchType);
            }
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // maxLocals is unchanged because no inserted sequence uses a local variable.
            super.visitMaxs(maxStack + addStack, maxLocals);
        }
    }

    /* ================================================================================================================
     * CatchBlock
     * ============================================================================================================= */

    public static final class CatchBlock {

        private static final int TYPES_SIZE_INCREMENT = 4;

        CatchBlock nextBlock;
        Label label;
        int typesCount;

        //either 'null', a String or an array of Strings
        Object types;

        private CatchBlock(CatchBlock next) {
            nextBlock = next;
        }

        public int getTypeCount() {
            return typesCount;
        }
        public String getType(int ix) {
            // A single type is held as a plain String, so only index 0 is valid then; in array
            // form, slots at or past typesCount may be null.
            return (ix == 0 && types instanceof String)? (String)types: ((String[])types)[ix];
        }

        /**
         * Clears labels and counts on every node so the chain can be reused; the stored types stay
         * and are overwritten by later adds.
         */
        public void resetChain() {
            for (CatchBlock current = this; current != null; current = current.nextBlock) {
                current.label = null;
                current.typesCount = 0;
            }
        }

        public CatchBlock getCatchBlockFor(Label childLabel) {
            CatchBlock current = this;
            // Labels are compared by identity; a null result means the label is not a handler.
            while (current != null && current.label != childLabel) {
                current = current.nextBlock;
            }
            return current;
        }

        public CatchBlock addToCatchBlock(Label childLabel, String catchType) {
            CatchBlock current = this;
            while (!current.matchLabel(childLabel)) {
                if ((current = current.nextBlock) == null) {
                    // When no node matches, a fresh node is spliced in right after this head and
                    // takes the label, so adding handlers L1, L2, L3 to a new chain orders them
                    // L1, L3, L2.
                    return (nextBlock = new CatchBlock(nextBlock)).addToCatchBlock(childLabel, catchType);
                }
            }
            return current.addCatchType(catchType);
        }

        private boolean matchLabel(Label childLabel) {
            // An unset label is claimed on the spot, so a blank node always matches.
            if (label == null) label = childLabel;
            return label == childLabel;
        }

        private CatchBlock addCatchType(String catchType) {
            // ASM reports a null type for finally and catch-all handlers, which catch everything,
            // so they are recorded as java/lang/Throwable.
            catchType = (catchType != null)? catchType: "java/lang/Throwable";
            ++typesCount;
            if (!(types instanceof String[])) {
                // A count of 1 stores the first type as a String; a second, equal type undoes the
                // increment, so "A" added twice leaves one entry.
                if (typesCount == 1) {
                    types = catchType;
                } else if (catchType.equals(types)) {
                    typesCount = 1;
                } else {
                    // Switching to array form: after "A" then "B" the array is [A, B, null, null]
                    // with typesCount 2; once in array form, each type is appended, even a repeat.
                    String[] array = new String[TYPES_SIZE_INCREMENT];
                    array[0] = (String)types;
                    array[1] = catchType;
                    types = array;
                }
            } else {
                String[] array = (String[])types;
                // A fifth type overflows the four-slot array, so the types are copied into 5 + 4 =
                // 9 slots before the write at typesCount - 1.
                if (typesCount > array.length) {
                    String[] tmp = new String[typesCount + TYPES_SIZE_INCREMENT];
                    System.arraycopy(array, 0, tmp, 0, array.length);
                    types = array = tmp;
                }
                array[typesCount - 1] = catchType;
            }
            return this;
        }
    }
}
