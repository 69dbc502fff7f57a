/*
 * A ClassWriter for recompiled classes that picks its compute flags from the host JRE and keeps
 * frame computation going when ASM cannot load the types it must merge. The names of this class,
 * its superclass and its interfaces are recorded either by the ClassReader constructor or by
 * visitAndRecord. getCommonSuperClass uses them as fallback answers when loading fails with
 * ClassCircularityError or TypeNotPresentException. tryLoad sorts each retry into loaded, circular
 * or not found, using ClassLoadingResult.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

import valvirel.core.env.JREInfo;

public class RecompilerClassWriter extends ClassWriter {
    public static final int COMPUTE_NOTHING = 0;

    /**
     * When isJava24Plus holds, ASM recomputes max stack, max locals and stack map frames, and
     * frame computation is what calls getCommonSuperClass; otherwise the flags are zero and
     * nothing is computed.
     */
    private static final int DEFAULT_RECOMPILER_FLAGS = JREInfo.getHostInfo().isJava24Plus()
        ? COMPUTE_MAXS | COMPUTE_FRAMES : COMPUTE_NOTHING;

    private String thisClassName;
    private String superClassName;
    private String[] superInterfaces;

    public RecompilerClassWriter() {
        this(DEFAULT_RECOMPILER_FLAGS);
    }

    public RecompilerClassWriter(ClassReader classReader) {
        this(classReader, DEFAULT_RECOMPILER_FLAGS);
    }

    public RecompilerClassWriter(int flags) {
        super(flags);
    }

    public RecompilerClassWriter(ClassReader classReader, int flags) {
        super(classReader, flags);
        this.thisClassName = classReader.getClassName();
        this.superClassName = classReader.getSuperName();
        this.superInterfaces = classReader.getInterfaces();
    }

    /** ASM's visit is final: a visitor in front of a writer made without a reader calls this instead. */
    public void visitAndRecord(
            final int version,
            final int access,
            final String name,
            final String signature,
            final String superName,
            final String[] interfaces) {
        // Recorded for the fallback in getCommonSuperClass, so visitAndRecord must run before any
        // frame computation needs it.
        this.thisClassName = name;
        this.superClassName = superName;
        this.superInterfaces = interfaces;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        try {
            // ASM's own version loads both types with getClassLoader and walks their superclass
            // chains.
            return super.getCommonSuperClass(type1, type2);
        } catch (ClassCircularityError | TypeNotPresentException e) {
            /*
                This is not accurate: the types cannot be loaded normally here, so we
                make a 'best effort' guess at a common supertype.
             */

            ClassLoader loader = getClassLoader();
            // Each type is retried once and classified, and the cases below are checked in order,
            // so not found on either side wins over circularity.
            final ClassLoadingResult klass1 = tryLoad(type1, loader);
            final ClassLoadingResult klass2 = tryLoad(type2, loader);

            if (klass1.notFound || klass2.notFound) {
                return "java/lang/Object";
            }

            // When both types fail with circularity, this class's own name is returned as the
            // merged type.
            if (klass1.circularityError && klass2.circularityError) {
                return thisClassName;
            }

            // For example, if type1 is circular and type2 is a loaded class implementing this
            // class's second interface, that interface is returned; with no such interface, the
            // merge is redone with this class's superclass in place of type1.
            if (klass1.circularityError) {
                String commonSuperInterface = tryGetCommonSuperInterface(klass2.klass, loader);
                if (commonSuperInterface != null)
                    return commonSuperInterface;
                return super.getCommonSuperClass(superClassName, type2);
            }

            if (klass2.circularityError) {
                String commonSuperInterface = tryGetCommonSuperInterface(klass1.klass, loader);
                if (commonSuperInterface != null)
                    return commonSuperInterface;
                return super.getCommonSuperClass(type1, superClassName);
            }

            // both types load now, so the common supertype cannot be determined ahead of time
            throw new IllegalStateException("Both types could be loaded, but ClassCircularityError was thrown " +
                        "the first time around");
        }
    }

    /**
     * Holds exactly one of three outcomes: a loaded klass, a circularity failure or a missing
     * class. The two shared instances cover the failures, so their klass is null.
     */
    private static class ClassLoadingResult {
        private final Class klass;
        private final boolean circularityError;
        private final boolean notFound;

        private static final ClassLoadingResult CIRCULARITY_ERROR = new ClassLoadingResult(true, false);
        private static final ClassLoadingResult NOT_FOUND = new ClassLoadingResult(false, true);

        private ClassLoadingResult(Class klass) {
            this.klass = klass;
            circularityError = false;
            notFound = false;
        }

        private ClassLoadingResult(boolean circularityError, boolean notFound) {
            // Requires exactly one flag: (true,false) and (false,true) pass, while both or neither
            // trip the assertion when assertions are enabled.
            assert (circularityError || notFound) && (!circularityError || !notFound);
            this.klass = null;
            this.circularityError = circularityError;
            this.notFound = notFound;
        }
    }

    /**
     * Returns the first recorded interface, in declared order, that loads and is a supertype of
     * klass, or null; interfaces that fail to load are skipped.
     */
    private String tryGetCommonSuperInterface(Class klass, ClassLoader loader) {
        for (String iface : superInterfaces) {
            ClassLoadingResult ifaceLoading = tryLoad(iface, loader);
            if (ifaceLoading.klass != null && ifaceLoading.klass.isAssignableFrom(klass))
                return iface;
        }
        return null;
    }

    private ClassLoadingResult tryLoad(String className, ClassLoader loader) {
        try {
            // ASM passes internal names with slashes, so they are turned into dotted binary names.
            // Initialize is false, so loading runs no static initializers.
            Class klass = Class.forName(className.replace('/', '.'), false, loader);
            return new ClassLoadingResult(klass);
        } catch (ClassNotFoundException e) {
            return ClassLoadingResult.NOT_FOUND;
        } catch (ClassCircularityError e) {
            return ClassLoadingResult.CIRCULARITY_ERROR;
        }
    }
}
