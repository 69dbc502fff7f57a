package valvirel.core.recompiler;

import org.objectweb.asm.ClassVisitor;

/**
 * One kind of rewrite of the methods of the classes being recompiled (hooks, ARMR patches).
 */
public interface MethodConsumerFactory {

    /** True when the class has methods this factory rewrites. */
    boolean shouldProcess(ClassFileInfo classFile);

    /**
     * @return a visitor that rewrites the methods of the class on their way to next
     */
    ClassVisitor makeClassVisitor(ClassVisitor next, ClassLoader loader, ClassFileInfo classFile);
}
