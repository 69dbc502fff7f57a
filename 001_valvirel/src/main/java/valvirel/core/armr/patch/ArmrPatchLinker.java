/*
 * Turns the current ARMR patch rules into bytecode. setPatches groups the rules by the class named
 * in their location and swaps in a new table. The recompiler then asks shouldProcess and
 * makeClassVisitor about each class, and PatchingClassVisitor compiles, installs and links at most
 * one patch per method through CodeBlockTrampoline. Each patched method starts with a call to
 * ArmrPatchTrampoline.patch that passes the key, the receiver and the boxed arguments. Classes
 * patched under earlier rules stay in formerlyPatched until reloaded() runs, so one more recompile
 * removes their old entry calls.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.JREInfo;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.trampolines.ArmrPatchTrampoline;

/**
 * Links patch rules into the methods at their location. The recompiler asks it which classes it
 * wants and lets it rewrite them: the first instructions of a patched method call the patch through
 * ArmrPatchTrampoline with the key of its CodeImpl in CodeBlockTrampoline's table.
 */
public final class ArmrPatchLinker implements MethodConsumerFactory {

    /**
     * The internal name of the class that owns the static patch method the injected entry code
     * calls.
     */
    private static final String TRAMPOLINE = Type.getInternalName(ArmrPatchTrampoline.class);
    /**
     * patch(long key, Object self, Object[] arguments) returning void; this must match the stack
     * that EntryPatchMethodVisitor.visitCode builds: a long, an Object or null, and the Object
     * array.
     */
    private static final String TRAMPOLINE_DESCRIPTOR = "(JLjava/lang/Object;[Ljava/lang/Object;)V";

    private final ArmrCodeBlockCompiler compiler;
    /**
     * The same logger is handed to CodeBlockTrampoline.inject and to every CodeBlock, so
     * compilations, runs and errors all go through one place.
     */
    private final CodeBlockLogger codeBlockLogger = new CodeBlockLogger();

    /** By slash class name; replaced whole when the rules change. */
    private volatile Map<String, ClassPatchAccessor> patchesByClass = new HashMap<>();
    /** Classes patched by earlier rules, rewritten once more to drop their patches. */
    private final Set<String> formerlyPatched = ConcurrentHashMap.newKeySet();
    /**
     * setPatches makes a new instance, so occurrence counts never carry over from one set of rules
     * to the next.
     */
    private volatile PatchOccurrencesController occurrencesController = new PatchOccurrencesController();

    public ArmrPatchLinker(boolean useSystemCompiler) {
        this.compiler = ArmrCodeBlockCompiler.getArmrCodeBlockCompiler(useSystemCompiler);
        CodeBlockTrampoline.inject(codeBlockLogger);
        // The instance is not stored anywhere. Its patchImpl wraps the receiver and the arguments
        // in a FrameImpl and hands it, with the key, to CodeBlockTrampoline.patch.
        new ArmrPatchTrampoline() {
            @Override
            protected void patchImpl(long patchKey, Object self, Object[] arguments) throws Throwable {
                CodeBlockTrampoline.patch(new FrameImpl(self, arguments), patchKey);
            }
        };
    }

    /**
     * Replaces the linked patches: unloads the current ones and returns the loaded classes that
     * must be recompiled, those patched now and those to be patched.
     */
    public synchronized Set<Class> setPatches(List<ArmrPatch> rules, ClassInformationService classInformationService) {
        // The table is filled completely before it is published below, so readers of
        // patchesByClass never see a partly built table.
        Map<String, ClassPatchAccessor> byClass = new HashMap<>();
        for (ArmrPatch rule : rules) {
            String location = rule.getLocation();
            // "a/b/C.m(I)V"; a dotted class name is taken too
            int paren = location.indexOf('(');
            int dot = location.lastIndexOf('.', paren);
            // Without a parenthesis, paren is -1 and lastIndexOf also returns -1, so the rule is
            // rejected. A dot at 0 leaves no class name and is rejected too.
            if (dot <= 0 || paren < 0) {
                codeBlockLogger.showPatchError("invalid ARMR patch location " + location + " of " + rule);
                ArmrRuleEventService.getInstance().processRuleLinkError(rule, "invalid location " + location);
                continue;
            }
            // For a dotted location such as a.b.C.m(I)V, the last dot before the paren splits off
            // the member, and the rest becomes a/b/C.
            String className = location.substring(0, dot).replace('.', '/');
            ClassPatchAccessor accessor = byClass.get(className);
            if (accessor == null) {
                // All rules for one class share a single accessor.
                byClass.put(className, accessor = new ClassPatchAccessor(className));
            }
            CodeBlock codeBlock = new CodeBlock("java", rule.getImports(), rule.getCode(), classInformationService,
                    ArmrPatchLinker.class.getClassLoader(), compiler, codeBlockLogger);
            // The key is the member's name and descriptor, the same pair visitMethod looks up
            // with.
            accessor.putPatch(new MemberInfo(location.substring(dot + 1, paren), location.substring(paren)), new Patch(rule, codeBlock));
        }
        for (ClassPatchAccessor accessor : byClass.values()) {
            accessor.lockForModification();
        }
        // The classes of the old table are remembered before it is replaced, so their reload can
        // drop patches the new rules no longer have. A class in both sets is returned only once,
        // because reload is a set.
        formerlyPatched.addAll(patchesByClass.keySet());
        CodeBlockTrampoline.updateTimestamp(rules.size());
        // This is written before the table. Both fields are volatile, so a makeClassVisitor that
        // reads the new patchesByClass and then occurrencesController never pairs the new patches
        // with the old counts.
        occurrencesController = new PatchOccurrencesController();
        patchesByClass = byClass;

        Set<Class> reload = new HashSet<>();
        // Only classes loaded by now are returned. A class loaded later is caught by shouldProcess
        // when it loads.
        for (Class<?> clazz : classInformationService.getAllLoadedClasses()) {
            String name = clazz.getName().replace('.', '/');
            if (byClass.containsKey(name) || formerlyPatched.contains(name)) {
                reload.add(clazz);
            }
        }
        return reload;
    }

    /**
     * Called once the classes returned by setPatches were recompiled.
     */
    public void reloaded() {
        // Until this runs, shouldProcess keeps accepting the classes of the old rules. Clearing it
        // before their recompile would leave the old entry calls in place.
        formerlyPatched.clear();
    }

    @Override
    public boolean shouldProcess(ClassFileInfo classFile) {
        String slashName = classFile.getName();
        // A class file without a name is never processed.
        return slashName != null && (patchesByClass.containsKey(slashName) || formerlyPatched.contains(slashName));
    }

    /**
     * @return a visitor that adds the class's patches in front of next, or next when it has none
     */
    @Override
    public ClassVisitor makeClassVisitor(ClassVisitor next, ClassLoader loader, ClassFileInfo classFileInfo) {
        String slashName = classFileInfo.getName();
        // The same trimmed bytes feed both the checksum and the compiler in link.
        byte[] classFile = classFileInfo.getBytesTrimmed();
        ClassPatchAccessor accessor = patchesByClass.get(slashName);
        // A formerly patched class with no new patches gets next unchanged, so recompiling it
        // writes the class without its old entry calls.
        if (accessor == null || accessor.isEmpty()) {
            return next;
        }
        // The checksum is the CRC32 of the trimmed class file as eight lowercase hex digits, for
        // example 0x1a2b3c becomes 001a2b3c. A patch is kept when one of its checksums equals
        // this, ignoring case, or when it lists no checksums at all.
        if (accessor.hasChecksum()) {
            CRC32 crc = new CRC32();
            crc.update(classFile);
            final String checksum = String.format("%08x", crc.getValue());
            accessor = accessor.filter(new PatchMatcher<String>() {
                @Override
                public boolean matches(Patch patch) {
                    for (String wanted : patch.getChecksums()) {
                        if (wanted.equalsIgnoreCase(checksum)) {
                            return true;
                        }
                    }
                    return patch.getChecksums().isEmpty();
                }
            });
        }
        // Read once, so the counting and linking for this class use the same controller even if
        // setPatches swaps it meanwhile.
        PatchOccurrencesController occurrences = occurrencesController;
        PatchController controller = new PatchController(occurrences);
        // Every patch of the class is counted before any of its methods is linked.
        for (Patch patch : accessor.getAllPatches()) {
            occurrences.count(patch);
        }
        return new PatchingClassVisitor(next, loader, slashName, classFile, accessor, controller, occurrences);
    }

    /**
     * Compiles and installs the first patch of the method that is within its occurrences.
     *
     * @return the key to call the patch with, or -1 when none was linked
     */
    private long link(List<Patch> patches, PatchController controller, PatchOccurrencesController occurrences,
            ClassLoader loader, String function, byte[] classFile) {
        controller.markPatchesOnSameLocation(patches);
        ArmrRuleEventService ruleEventService = ArmrRuleEventService.getInstance();
        long linked = -1;
        // Only the first patch that links is used. Every later patch on the method, and any patch
        // outside its occurrence bounds, is marked as suppressed.
        for (Patch patch : patches) {
            if (linked != -1 || occurrences.isPatchOutOfCounterBounds(patch)) {
                controller.markSuppressedPatch(patch, true);
                continue;
            }
            CodeImpl impl = patch.codeBlock.compile(ruleEventService, patch.rule, loader, function, classFile, JREInfo.getHostInfo());
            // A patch that fails to compile is skipped, and the next one is tried.
            if (impl == null) {
                continue;
            }
            impl.patchRule = patch.rule;
            impl.ruleEventService = ruleEventService;
            long key = CodeBlockTrampoline.nextPatchKey();
            // A null return is treated as a successful install. Any other result leaves this key
            // unlinked, and the loop moves on to the next patch.
            if (CodeBlockTrampoline.installTrampoline(key, impl) == null) {
                controller.markApplied(patch);
                linked = key;
            }
        }
        return linked;
    }

    private final class PatchingClassVisitor extends ClassVisitor {

        private final ClassLoader loader;
        private final String slashName;
        private final byte[] classFile;
        private final ClassPatchAccessor accessor;
        private final PatchController controller;
        private final PatchOccurrencesController occurrences;

        PatchingClassVisitor(ClassVisitor next, ClassLoader loader, String slashName, byte[] classFile,
                ClassPatchAccessor accessor, PatchController controller, PatchOccurrencesController occurrences) {
            super(Opcodes.ASM9, next);
            this.loader = loader;
            this.slashName = slashName;
            this.classFile = classFile;
            this.accessor = accessor;
            this.controller = controller;
            this.occurrences = occurrences;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
            List<Patch> patches = accessor.getPatchesForMember(new MemberInfo(name, descriptor));
            // Abstract and native methods have no code to put a call in front of, so their patches
            // are never linked.
            if (patches.isEmpty() || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
                return mv;
            }
            String function = slashName + '.' + name + descriptor;
            long key = link(new ArrayList<>(patches), controller, occurrences, loader, function, classFile);
            if (key == -1) {
                return mv;
            }
            VMLog.info(LogCategory.ARMR, "patched " + function);
            return new EntryPatchMethodVisitor(mv, access, name, descriptor, key);
        }

        @Override
        public void visitEnd() {
            // This runs after every method was visited, so the controller has seen every attempt
            // to link before it logs.
            controller.logNonLinkedPatches();
            super.visitEnd();
        }
    }

    /**
     * Puts the trampoline call in front of the method's code: key, receiver and boxed arguments.
     */
    private static final class EntryPatchMethodVisitor extends MethodVisitor {

        private final boolean isStatic;
        private final boolean isConstructor;
        private final String descriptor;
        private final long key;

        EntryPatchMethodVisitor(MethodVisitor mv, int access, String name, String descriptor, long key) {
            super(Opcodes.ASM9, mv);
            this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
            this.isConstructor = name.equals("<init>");
            this.descriptor = descriptor;
            this.key = key;
        }

        @Override
        public void visitCode() {
            // The call goes right after visitCode, so it runs before the method's first original
            // instruction.
            super.visitCode();
            super.visitLdcInsn(key);
            // Constructors pass null as the receiver, because this is still uninitialized at entry
            // and the verifier rejects passing it as an Object.
            if (isStatic || isConstructor) {
                super.visitInsn(Opcodes.ACONST_NULL);
            } else {
                super.visitVarInsn(Opcodes.ALOAD, 0);
            }
            Type[] arguments = Type.getArgumentTypes(descriptor);
            // An Integer constant loads the count as an int, which is what ANEWARRAY needs.
            super.visitLdcInsn(arguments.length);
            super.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
            // Argument slots start at 0 for static methods and at 1 after this, and long and
            // double take two slots each. For an instance method (IJLjava/lang/String;)V, the int
            // is read from slot 1, the long from 2 and the String from 4.
            int local = isStatic ? 0 : 1;
            for (int i = 0; i < arguments.length; i++) {
                Type type = arguments[i];
                super.visitInsn(Opcodes.DUP);
                super.visitLdcInsn(i);
                // getOpcode turns ILOAD into the load that fits the type: LLOAD, FLOAD, DLOAD or
                // ALOAD.
                super.visitVarInsn(type.getOpcode(Opcodes.ILOAD), local);
                box(type);
                super.visitInsn(Opcodes.AASTORE);
                local += type.getSize();
            }
            super.visitMethodInsn(Opcodes.INVOKESTATIC, TRAMPOLINE, "patch", TRAMPOLINE_DESCRIPTOR, false);
        }

        private void box(Type type) {
            // Arrays and objects are already references, so they are stored as loaded.
            if (type.getSort() >= Type.ARRAY) {
                return;
            }
            // int and char do not follow the naming pattern. For the other primitives the first
            // letter is capitalized, so long becomes java/lang/Long, called as
            // valueOf(J)Ljava/lang/Long;.
            String boxed = type.getSort() == Type.INT ? "java/lang/Integer" : type.getSort() == Type.CHAR ? "java/lang/Character"
                    : "java/lang/" + type.getClassName().substring(0, 1).toUpperCase() + type.getClassName().substring(1);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, boxed, "valueOf", "(" + type.getDescriptor() + ")L" + boxed + ";", false);
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // The entry code needs at most 8 stack slots: key 2, receiver 1, array 1, its DUP 1,
            // index 1 and a long or double argument 2. A minimum of 9 covers that, even for a
            // method whose own code needs less.
            super.visitMaxs(Math.max(maxStack, 9), maxLocals);
        }
    }
}
