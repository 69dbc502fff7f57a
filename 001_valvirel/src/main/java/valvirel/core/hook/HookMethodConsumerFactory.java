/*
 * Collects hook declarations from the annotated static methods of trampoline classes and uses them
 * to rewrite the bytecode of classes being recompiled. The constructor parses each trampoline's
 * class file with ASM and filters the hooks by the host's OS and JRE. It fills lookup tables of
 * invoke hooks by called method, enter and exit hook lists by hooked method, and constructor
 * trampolines by constructor. shouldProcess checks a class's method references against those
 * tables. makeClassVisitor then wraps the chain with a visitor that first records each method's
 * max_locals, so the injected code can use scratch locals above them.
 */
package valvirel.core.hook;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.env.JREInfo;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumerFactory;

/**
 * Reads the hooks that the trampolines declare with {@link InvokeHookFor}, {@link EnterHookFor}
 * and {@link ExitHookFor}, from their class files since the annotations are not visible to the
 * bootstrap loader, and rewrites the classes being recompiled: hooked calls go to the hook, hooked
 * methods call their enter hooks first and pass their result through their exit hooks, and the
 * constructors that the constructor trampoline has an {@code init} for are followed by that call.
 * Hooks whose {@code os} or {@code jre} does not name the host are left out.
 */
public final class HookMethodConsumerFactory implements MethodConsumerFactory, Opcodes {

    /** Implemented by ReturnAction; a type the bootstrap classes see. */
    private static final String SUPPLIER = "java/util/function/Supplier";
    /**
     * Name of the static void methods on the constructor trampoline that run after a matching
     * constructor; they take the new object first, then the constructor's arguments.
     */
    private static final String CONSTRUCTOR_INIT = "init";
    /**
     * A hook annotation's kind is its index in this list, matched against the descriptor ASM
     * reports: 0 invoke, 1 enter, 2 exit.
     */
    private static final List<String> KINDS = Arrays.asList(Type.getDescriptor(InvokeHookFor.class),
            Type.getDescriptor(EnterHookFor.class), Type.getDescriptor(ExitHookFor.class));
    private static final int INVOKE = 0;
    private static final int ENTER = 1;

    /** A trampoline method, for the hooked method {@code target}. */
    private static final class Hook {
        /**
         * The hooked method as "owner/Name.method(descriptor)"; it is also the key in the hook
         * tables and the tag pushed to enter and exit hooks.
         */
        final String target;
        final String trampoline;
        final String name;
        final String descriptor;
        /**
         * When false, calls that the target's own class makes to the target are left alone.
         */
        final boolean appliesToSelf;

        Hook(String target, String trampoline, String name, String descriptor, boolean appliesToSelf) {
            this.target = target;
            this.trampoline = trampoline;
            this.name = name;
            this.descriptor = descriptor;
            this.appliesToSelf = appliesToSelf;
        }
    }

    private final JREInfo host;
    private final String os;
    /**
     * Keyed by hooked method; a second invoke hook for the same method replaces the first.
     */
    private final Map<String, Hook> invokeHooks = new HashMap<>();
    /**
     * Hooks are listed in the order they were read; at method start they run in that order.
     */
    private final Map<String, List<Hook>> enterHooks = new HashMap<>();
    /**
     * Hooks are listed in the order read; at each reference return every hook receives the
     * previous one's result.
     */
    private final Map<String, List<Hook>> exitHooks = new HashMap<>();
    /** The classes with enter or exit hooks. */
    private final Set<String> hookedClasses = new HashSet<>();
    /** "owner.<init>(args)V" to the constructor trampoline whose init(owner, args) follows it. */
    private final Map<String, String> constructors = new HashMap<>();

    /**
     * @param constructorTrampoline the slash name of the class whose static init methods follow
     *        constructors, or null
     * @param trampolines the classes whose hook annotations are read
     */
    public HookMethodConsumerFactory(JREInfo host, String osName, String constructorTrampoline, Class<?>... trampolines) throws IOException {
        this.host = host;
        // Normalized once so that visitEnd can compare it with each hook's os list.
        this.os = osOf(osName);
        for (Class<?> trampoline : trampolines) {
            final String slashName = Type.getInternalName(trampoline);
            // The annotations have CLASS retention, so they exist only in the class file and are
            // read from its bytes. The factory's own loader is tried first, then the trampoline's
            // resource lookup with an absolute path.
            InputStream in = HookMethodConsumerFactory.class.getClassLoader().getResourceAsStream(slashName + ".class");
            if (in == null) {
                in = trampoline.getResourceAsStream('/' + slashName + ".class");
            }
            if (in == null) {
                throw new IOException("No class file for " + trampoline);
            }
            try {
                // Only the trampoline named as constructorTrampoline contributes init methods.
                readHooks(new ClassReader(in), slashName, slashName.equals(constructorTrampoline));
            } finally {
                in.close();
            }
        }
    }

    /** Lets the JDK's modules, whose classes are rewritten to call the trampolines, read them. */
    public static void addReadsOfTrampolines(Instrumentation inst, Class<?> trampoline) {
        // Each modifiable boot-layer module that cannot yet read the trampoline's module is
        // redefined to read it. Without that read edge, the rewritten calls from named JDK modules
        // into the trampoline would fail access checks.
        final Set<Module> reads = Collections.singleton(trampoline.getModule());
        for (Module module : ModuleLayer.boot().modules()) {
            if (inst.isModifiableModule(module) && !module.canRead(trampoline.getModule())) {
                inst.redefineModule(module, reads, Collections.<String, Set<Module>>emptyMap(), Collections.<String, Set<Module>>emptyMap(),
                        Collections.<Class<?>>emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
            }
        }
    }

    static String osOf(String osName) {
        // Maps os.name onto the hook vocabulary: "Windows 10" gives WINDOWS, "SunOS" gives SOLARIS
        // and "Mac OS X" gives MAC. A name matching none is returned upper-cased, so it matches
        // only an os entry spelled exactly that way.
        final String name = osName.toUpperCase(Locale.ROOT);
        return name.startsWith("WINDOWS") ? "WINDOWS" : name.contains("SUNOS") || name.contains("SOLARIS") ? "SOLARIS"
                : name.contains("MAC") ? "MAC" : name.contains("AIX") ? "AIX" : name.contains("LINUX") ? "LINUX" : name;
    }

    private void readHooks(ClassReader reader, final String trampoline, final boolean isConstructorTrampoline) {
        reader.accept(new ClassVisitor(ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, final String name, final String descriptor, String signature, String[] exceptions) {
                // Trampolines and init methods are static, so annotations on instance methods are
                // never looked at.
                if ((access & ACC_STATIC) == 0) {
                    return null;
                }
                final Type[] arguments = Type.getArgumentTypes(descriptor);
                if (isConstructorTrampoline && CONSTRUCTOR_INIT.equals(name) && arguments.length > 0
                        && arguments[0].getSort() == Type.OBJECT && Type.getReturnType(descriptor) == Type.VOID_TYPE) {
                    // For example, init(Ljava/io/File;Ljava/lang/String;)V is keyed as
                    // "java/io/File.<init>(Ljava/lang/String;)V". The first ';' closes the object
                    // parameter, so what follows is the constructor's own parameter list ending in
                    // V.
                    constructors.put(arguments[0].getInternalName() + ".<init>(" + descriptor.substring(descriptor.indexOf(';') + 1), trampoline);
                }
                return new MethodVisitor(ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        // The index is -1 for any annotation that is not one of the three hook
                        // kinds, and returning null makes ASM skip it.
                        final int kind = KINDS.indexOf(annotation);
                        return kind < 0 ? null : new HookAnnotation(kind, trampoline, name, descriptor);
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /** Collects one hook annotation and adds the hook when it is for this host. */
    private final class HookAnnotation extends AnnotationVisitor {
        private final int kind;
        private final String trampoline;
        private final String name;
        private final String descriptor;
        private final Map<String, List<String>> lists = new HashMap<>();
        private String method;
        private boolean appliesToSelf;

        HookAnnotation(int kind, String trampoline, String name, String descriptor) {
            super(ASM9);
            this.kind = kind;
            this.trampoline = trampoline;
            this.name = name;
            this.descriptor = descriptor;
        }

        @Override
        public void visit(String key, Object value) {
            // Scalar values; appliesToSelf stays false when the annotation does not set it.
            if ("method".equals(key)) {
                method = (String) value;
            } else if ("appliesToSelf".equals(key)) {
                appliesToSelf = (Boolean) value;
            }
        }

        @Override
        public AnnotationVisitor visitArray(String key) {
            // Array values such as os and jre are gathered by key. An array given as {} becomes an
            // empty list, which, like an absent key, means all hosts.
            final List<String> values = new ArrayList<>();
            lists.put(key, values);
            return new AnnotationVisitor(ASM9) {
                @Override
                public void visit(String ignored, Object value) {
                    values.add((String) value);
                }
            };
        }

        @Override
        public void visitEnd() {
            final List<String> oses = lists.get("os");
            final List<String> jres = lists.get("jre");
            // The hook is dropped when it has no method, when its os list is non-empty and lacks
            // this host's OS, or when none of its jre names is compatible; for example, os =
            // {"LINUX"} is dropped on Windows.
            if (method == null || (oses != null && !oses.isEmpty() && !oses.contains(os)) || !isForHost(jres)) {
                return;
            }
            final Hook hook = new Hook(method, trampoline, name, descriptor, appliesToSelf);
            if (kind == INVOKE) {
                invokeHooks.put(method, hook);
                return;
            }
            // Enter and exit hooks end in CHECKCAST and ARETURN, so they are kept only for targets
            // that return an object or array. For "a/B.m(I)Ljava/lang/String;" the hook is added
            // and "a/B" is marked as hooked; a target returning int is skipped without notice.
            final int returnSort = Type.getReturnType(method.substring(method.indexOf('('))).getSort();
            if (returnSort == Type.OBJECT || returnSort == Type.ARRAY) {
                final Map<String, List<Hook>> hooks = kind == ENTER ? enterHooks : exitHooks;
                if (!hooks.containsKey(method)) {
                    hooks.put(method, new ArrayList<Hook>());
                }
                hooks.get(method).add(hook);
                hookedClasses.add(method.substring(0, method.indexOf('.')));
            }
        }
    }

    /**
     * A null or empty jre list means every host; otherwise one compatible name is enough.
     */
    private boolean isForHost(List<String> jres) {
        if (jres == null || jres.isEmpty()) {
            return true;
        }
        for (String jre : jres) {
            if (host.isCompatible(jre)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides from the class name and its method references alone, without reading code. It is
     * true for a class that owns enter or exit hooks, for one that calls an invoke-hooked method
     * of another class (or of itself when appliesToSelf is set), and for one that references a
     * constructor that has an init.
     */
    @Override
    public boolean shouldProcess(ClassFileInfo classFile) {
        final String className = classFile.getName();
        if (className == null) {
            return false;
        }
        if (hookedClasses.contains(className)) {
            return true;
        }
        for (String called : classFile.getMethodRefs()) {
            final Hook hook = invokeHooks.get(called);
            if ((hook != null && (hook.appliesToSelf || !called.startsWith(className + '.'))) || constructors.containsKey(called)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ClassVisitor makeClassVisitor(ClassVisitor next, ClassLoader loader, ClassFileInfo classFile) {
        return new HookClassVisitor(next, classFile);
    }

    private final class HookClassVisitor extends ClassVisitor {
        private final String className;
        private final int version;
        /** The methods' max_locals: new locals go above them. */
        private final Map<String, Integer> maxLocals = new HashMap<>();

        /**
         * A separate pass over the original class records each method's max_locals before
         * rewriting starts, because ASM reports it in visitMaxs only after the code that needs the
         * scratch slots. Code has to be read for that, so SKIP_CODE is not used.
         */
        HookClassVisitor(ClassVisitor next, ClassFileInfo classFile) {
            super(ASM9, next);
            this.className = classFile.getName();
            this.version = classFile.getMajorVersion();
            classFile.getReader().accept(new ClassVisitor(ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, final String descriptor, String signature, String[] exceptions) {
                    final String method = name + descriptor;
                    return new MethodVisitor(ASM9) {
                        @Override
                        public void visitMaxs(int maxStack, int maxLocal) {
                            maxLocals.put(method, maxLocal);
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            final MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
            final Integer locals = maxLocals.get(name + descriptor);
            // Abstract and native methods have no code, so no max_locals was recorded for them and
            // they pass through unchanged.
            if (mv == null || locals == null) {
                return mv;
            }
            final String method = className + '.' + name + descriptor;
            // The receiver is unusable before super() and a class constant needs version 49.
            final boolean atEnds = !"<init>".equals(name) && version >= V1_5;
            // Invoke hooks and constructor inits apply to every method with code; only the enter
            // and exit lists are withheld for constructors and old class files.
            return new HookMethodVisitor(mv, (access & ACC_STATIC) != 0, descriptor,
                    atEnds ? enterHooks.get(method) : null, atEnds ? exitHooks.get(method) : null, locals);
        }

        private final class HookMethodVisitor extends MethodVisitor {
            private final boolean isStatic;
            private final String descriptor;
            private final List<Hook> enter;
            private final List<Hook> exit;
            /**
             * The method's original max_locals: the first slot the injected code may use as
             * scratch.
             */
            private final int firstFreeLocal;

            HookMethodVisitor(MethodVisitor mv, boolean isStatic, String descriptor, List<Hook> enter, List<Hook> exit, int firstFreeLocal) {
                super(ASM9, mv);
                this.isStatic = isStatic;
                this.descriptor = descriptor;
                this.enter = enter;
                this.exit = exit;
                this.firstFreeLocal = firstFreeLocal;
            }

            @Override
            public void visitCode() {
                super.visitCode();
                if (enter == null) {
                    return;
                }
                // Hooks whose parameter count is not the method's arguments plus tag and receiver
                // are skipped. The others run in order, and the first one that returns a Supplier
                // ends the method.
                for (Hook hook : enter) {
                    if (!pushTagReceiverArguments(hook, 0)) {
                        continue;
                    }
                    super.visitMethodInsn(INVOKESTATIC, hook.trampoline, hook.name, hook.descriptor, false);
                    // NOP runs the method; a ReturnAction's value is returned.
                    final Label run = new Label();
                    // The hook's result is on the stack here. DUP keeps a copy for the
                    // fall-through path, and IFEQ jumps to it when the result is not a Supplier.
                    super.visitInsn(DUP);
                    super.visitTypeInsn(INSTANCEOF, SUPPLIER);
                    super.visitJumpInsn(IFEQ, run);
                    super.visitTypeInsn(CHECKCAST, SUPPLIER);
                    super.visitMethodInsn(INVOKEINTERFACE, SUPPLIER, "get", "()Ljava/lang/Object;", true);
                    // The supplied value is cast to the hooked method's return type, which
                    // visitEnd ensured is an object or array.
                    super.visitTypeInsn(CHECKCAST, Type.getReturnType(descriptor).getInternalName());
                    super.visitInsn(ARETURN);
                    super.visitLabel(run);
                    // Class files from version 50 on carry stack map frames. At method start the
                    // locals are the initial ones, so F_SAME1 with the single Object left on the
                    // stack describes the join point.
                    if (version >= V1_6) {
                        super.visitFrame(F_SAME1, 0, null, 1, new Object[] {"java/lang/Object"});
                    }
                    // Drops the non-Supplier result so the original code starts with an empty
                    // stack.
                    super.visitInsn(POP);
                }
            }

            @Override
            public void visitInsn(int opcode) {
                // Each ARETURN is expanded: the value is parked in the scratch slot, then either
                // passed last to the hook, whose result replaces it, or reloaded unchanged when
                // the hook's arity does not fit. With two exit hooks, the second receives the
                // first's result.
                if (opcode == ARETURN && exit != null) {
                    for (Hook hook : exit) {
                        super.visitVarInsn(ASTORE, firstFreeLocal);
                        if (pushTagReceiverArguments(hook, 1)) {
                            super.visitVarInsn(ALOAD, firstFreeLocal);
                            super.visitMethodInsn(INVOKESTATIC, hook.trampoline, hook.name, hook.descriptor, false);
                            checkcast(hook.descriptor, descriptor);
                        } else {
                            super.visitVarInsn(ALOAD, firstFreeLocal);
                        }
                    }
                }
                super.visitInsn(opcode);
            }

            /** The tag, the receiver (or class), the arguments; false when the hook does not take them. */
            private boolean pushTagReceiverArguments(Hook hook, int extra) {
                final Type[] arguments = Type.getArgumentTypes(descriptor);
                // For example, an instance method (Ljava/lang/String;I) needs an enter hook with 4
                // parameters and an exit hook with 5.
                if (Type.getArgumentTypes(hook.descriptor).length != arguments.length + 2 + extra) {
                    return false;
                }
                // The tag is the hook's target string, so one trampoline method can serve several
                // hooked methods.
                super.visitLdcInsn(hook.target);
                if (isStatic) {
                    // A static method passes its own class as the receiver argument; an LDC of a
                    // class constant needs version 49, which atEnds ensures.
                    super.visitLdcInsn(Type.getObjectType(className));
                } else {
                    super.visitVarInsn(ALOAD, 0);
                }
                int local = isStatic ? 0 : 1;
                for (Type argument : arguments) {
                    super.visitVarInsn(argument.getOpcode(ILOAD), local);
                    local += argument.getSize();
                }
                return true;
            }

            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String called, boolean isInterface) {
                final String target = owner + '.' + name + called;
                // INVOKESPECIAL calls, which cover constructors, super calls and private calls,
                // are never redirected to invoke hooks.
                final Hook hook = opcode == INVOKESPECIAL ? null : invokeHooks.get(target);
                // The receiver and arguments already on the stack become the hook's parameters, so
                // for a non-static call the hook takes one more parameter than the call, and no
                // tag is pushed. A call whose counts don't fit is emitted unchanged.
                if (hook != null && (hook.appliesToSelf || !owner.equals(className))
                        && Type.getArgumentTypes(hook.descriptor).length == Type.getArgumentTypes(called).length + (opcode == INVOKESTATIC ? 0 : 1)) {
                    super.visitMethodInsn(INVOKESTATIC, hook.trampoline, hook.name, hook.descriptor, false);
                    checkcast(hook.descriptor, called);
                    return;
                }
                // Constructor inits are added only for constructors of classes other than the one
                // being rewritten.
                final String init = opcode == INVOKESPECIAL && !owner.equals(className) ? constructors.get(target) : null;
                if (init == null) {
                    super.visitMethodInsn(opcode, owner, name, called, isInterface);
                    return;
                }
                // new X; dup; args...: the arguments are kept in new locals to pass them again.
                final Type[] arguments = Type.getArgumentTypes(called);
                // Scratch slots are laid out from firstFreeLocal: (Ljava/lang/String;J)V with
                // firstFreeLocal 5 uses slot 5 for the String and slots 6-7 for the long.
                final int[] locals = new int[arguments.length];
                int local = firstFreeLocal;
                for (int i = 0; i < arguments.length; i++) {
                    locals[i] = local;
                    local += arguments[i].getSize();
                }
                // Values are stored from the top of the stack down, so the last argument is stored
                // first.
                for (int i = arguments.length - 1; i >= 0; i--) {
                    super.visitVarInsn(arguments[i].getOpcode(ISTORE), locals[i]);
                }
                loadArguments(arguments, locals);
                // The constructor consumes one of the two references left by new and dup. DUP then
                // copies the now initialized object for init, which consumes that copy with the
                // reloaded arguments and leaves one reference for the original code.
                super.visitMethodInsn(opcode, owner, name, called, isInterface);
                super.visitInsn(DUP);
                loadArguments(arguments, locals);
                // Builds init's descriptor by placing the owner before the constructor's
                // parameters, the same shape readHooks used as the key.
                super.visitMethodInsn(INVOKESTATIC, init, CONSTRUCTOR_INIT, "(L" + owner + ';' + called.substring(1), false);
            }

            private void loadArguments(Type[] arguments, int[] locals) {
                for (int i = 0; i < arguments.length; i++) {
                    super.visitVarInsn(arguments[i].getOpcode(ILOAD), locals[i]);
                }
            }

            /** The hook may return a supertype (Object) of what the hooked method returns. */
            private void checkcast(String hookDescriptor, String hookedDescriptor) {
                // A hook returning Object for a target returning String gets CHECKCAST
                // java/lang/String; equal types and primitive returns need no cast.
                final Type returned = Type.getReturnType(hookedDescriptor);
                if (!returned.equals(Type.getReturnType(hookDescriptor)) && (returned.getSort() == Type.OBJECT || returned.getSort() == Type.ARRAY)) {
                    super.visitTypeInsn(CHECKCAST, returned.getInternalName());
                }
            }
        }
    }
}
