/*
 * Runs one class's recompilation. run checks the class-file version and picks the method consumer
 * factories that want the class. It chains their visitors between a head visitor and the
 * recompiler's writer, then reads the original bytes through that chain. Output that differs from
 * the input is header-checked, dumped through ClassToDisk and kept. Call run before the getters,
 * which read the field it sets.
 */
package valvirel.core.recompiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.logging.ClassToDisk;

/**
 * One recompilation of one class: its class file read through the visitors of the method
 * consumers that want it, into the recompiler's writer.
 */
public final class RecompiledClass {

    /**
     * Major version 50 is Java 6, the only version whose frames may be skipped.
     */
    private static final int JAVA_6 = 50;

    private final boolean isDebug;
    private final Recompiler recompiler;
    private final ClassLoader loader;
    private final String dotName;
    private final ClassFileInfo classFile;
    private final ClassVersionVerifier classVersionVerifier;
    private final ClassToDisk classToDisk;
    private final MethodConsumerFactory[] methodConsumerFactories;
    private final ClassHeaderVerifier classHeaderVerifier;
    private final boolean stripStackMapFramesFromJava6;
    /**
     * Set only by run when the output differs; null means unchanged or not yet run.
     */
    private byte[] recompiled;

    /**
     * @param current the class being redefined, or null on first load
     * @param preferRetransform whether the bytes come from a retransformation
     */
    public RecompiledClass(boolean isDebug, Recompiler recompiler, ClassLoader loader, Class current, String dotName,
            ClassFileInfo classFile, ClassVersionVerifier classVersionVerifier, ClassToDisk classToDisk,
            MethodConsumerFactory[] methodConsumerFactories, ClassHeaderVerifier classHeaderVerifier,
            boolean preferRetransform, boolean stripStackMapFramesFromJava6) {
        this.isDebug = isDebug;
        this.recompiler = recompiler;
        this.loader = loader;
        this.dotName = dotName;
        this.classFile = classFile;
        this.classVersionVerifier = classVersionVerifier;
        this.classToDisk = classToDisk;
        this.methodConsumerFactories = methodConsumerFactories;
        this.classHeaderVerifier = classHeaderVerifier;
        this.stripStackMapFramesFromJava6 = stripStackMapFramesFromJava6;
    }

    public String getName() {
        return dotName;
    }

    public ClassFileInfo getClassFileInfo() {
        return classFile;
    }

    public void run() {
        final int version = classFile.getMajorVersion();
        // An unsupported version leaves the class as it is, with recompiled still null.
        if (!classVersionVerifier.isSupported(version)) {
            if (isDebug) {
                VMLog.debug(LogCategory.RECOMPILER, "Unsupported version " + version + " class=" + dotName);
            }
            return;
        }
        final List<MethodConsumerFactory> consumers = new ArrayList<>();
        for (MethodConsumerFactory factory : methodConsumerFactories) {
            if (factory != null && factory.shouldProcess(classFile)) {
                consumers.add(factory);
            }
        }
        // When no factory wants the class, its bytes are never read.
        if (consumers.isEmpty()) {
            return;
        }
        final RecompilerClassVisitor head = new RecompilerClassVisitor(classFile);
        final ClassWriterVisitor writer = recompiler.makeClassWriter(head);
        ClassVisitor next = writer;
        // The chain is built from the last factory back, so the first factory's visitor comes
        // first. With factories A and B the chain is head, A, B, writer.
        for (int i = consumers.size() - 1; i >= 0; i--) {
            next = consumers.get(i).makeClassVisitor(next, loader, classFile);
        }
        // The head exists before the chain because the writer takes its class file from it. Its
        // next visitor can only be set now.
        head.setNext(next);
        // Java 6 classes may go without frames: the JVM then verifies them by inference.
        final boolean stripFrames = stripStackMapFramesFromJava6 && version == JAVA_6;
        classFile.getReader().accept(head, stripFrames ? ClassReader.SKIP_FRAMES : 0);
        final byte[] bytes = writer.toByteArray();
        // Identical output means the consumers changed nothing, so nothing is verified, dumped or
        // stored.
        if (Arrays.equals(bytes, classFile.getBytesTrimmed())) {
            return;
        }
        // Throws IllegalStateException on a changed header before the bytes are stored, so the
        // class counts as unmodified.
        classHeaderVerifier.verify(dotName, classFile, bytes);
        classToDisk.write(classFile.getName(), classFile.getBytesTrimmed(), bytes);
        recompiled = bytes;
    }

    public boolean isCodeModified() {
        return recompiled != null;
    }

    /** The recompiled class file, or null when the class is unchanged. */
    public byte[] getRecompiledClassFile() {
        return recompiled;
    }
}
