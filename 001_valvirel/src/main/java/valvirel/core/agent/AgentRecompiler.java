/*
 * Rewrites the bytecode of classes through a JVM Instrumentation agent. A registered
 * ClassFileTransformer receives class bytes when a class loads or is reloaded. It filters out
 * reflection internals, accessor classes, unmodifiable classes and anything the configured
 * conditions exclude, then hands the rest to RecompiledClass and returns new bytes only when code
 * changed. start() registers the transformer and then reloads every class already loaded, using
 * retransformClasses when retransform is preferred and supported, otherwise redefineClasses. Each
 * recompilation records a counter and a duration metric, and failures go to the built-in self test
 * instead of propagating, so the JVM keeps the class bytes it already had.
 */
package valvirel.core.agent;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.metrics.Metrics;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassHeaderVerifier;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.recompiler.ClassVersionVerifier;
import valvirel.core.recompiler.ClassWriterVisitor;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompiledClass;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.recompiler.SkipClassRecompilation;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.utils.ThrowableUtils;
import valvirel.otel.Attributes;

/**
 * Recompiles loaded classes and notifies platform to redefine them.
 */
final class AgentRecompiler extends Recompiler {
    /**
     * Adapter handed to Instrumentation; returning null tells the JVM to keep the bytes it passed
     * in, so any Throwable from filtering or recompiling ends as an unchanged class rather than a
     * failed load.
     */
    private final class TransformImpl implements ClassFileTransformer {
        @Override
        public byte[] transform(
                ClassLoader loader,
                String slashName,
                Class<?> clazz,
                ProtectionDomain pd,
                byte[] bytes) {
            try {
                // The protection domain is not used; only the loader, name, current class and
                // bytes drive the decision.
                return transformImpl(loader, slashName, clazz, bytes);
            } catch (Throwable failed) {
                BuiltInSelfTest.RECOMPILER.failIfEnabled(failed);
                return null;
            }
        }
    }

    /**
     * Builds one RecompiledClass from the agent's fixed settings, runs it, and returns it whether
     * or not it modified code; the caller checks isCodeModified.
     */
    private static RecompiledClass recompile(
            boolean isDebug,
            Recompiler recompiler,
            ClassLoader recompiledClassClassLoader,
            Class currentDefinition,
            String name,
            ClassFileInfo classFile,
            ClassVersionVerifier classVersionVerifier,
            ClassToDisk classToDisk,
            MethodConsumerFactory[] methodConsumerFactories,
            ClassHeaderVerifier classHeaderVerifier,
            boolean preferRetransform,
            boolean stripStackMapFramesFromJava6) {
        final RecompiledClass recompiledClass = new RecompiledClass(
                isDebug,
                recompiler,
                recompiledClassClassLoader,
                currentDefinition,
                name,
                classFile, classVersionVerifier, classToDisk,
                methodConsumerFactories,
                classHeaderVerifier,
                preferRetransform,
                stripStackMapFramesFromJava6
        );

        if (isDebug) {
            VMLog.debug(LOG_CATEGORY, "Start class=" + recompiledClass.getName() + " with classloader=" + recompiledClassClassLoader);
        }
        // Stays false unless run() returns normally, so the metrics in the finally block tag
        // thrown failures with success=false.
        boolean isSuccess = false;
        final long start = System.nanoTime();
        try {
            recompiledClass.run();
            isSuccess = true;
        } catch (final Throwable error) {
            if (isDebug) {
                VMLog.debug(LOG_CATEGORY, "Error class=" + recompiledClass.getName());
            }
            // Passes the error up as unchecked so TransformImpl.transform catches it and returns
            // null for this class.
            ThrowableUtils.rethrowAsUncheckedException(error);
        } finally {
            // Converted from nanoseconds, for example 2,500,000 ns gives 2.5 ms; computed in
            // finally so failed runs are timed too.
            final double durationMs = (System.nanoTime() - start) / 1e6;
            if (isDebug) {
                VMLog.debug(LOG_CATEGORY, "End class=" + recompiledClass.getName());
            }

            // One attribute set is shared by the counter and the duration histogram, so both are
            // split by class file major version and outcome.
            final Attributes attributes = Attributes.of(
                    Metrics.RECOMPILER_TYPE, "agent_recompiler",
                    Metrics.CLASS_VERSION, Long.valueOf(recompiledClass.getClassFileInfo().getMajorVersion()),
                    Metrics.SUCCESS, Boolean.valueOf(isSuccess));
            Metrics.RECOMPILER_CLASSES_RECOMPILED_COUNTER.add(1L, attributes);
            Metrics.RECOMPILER_CLASSES_RECOMPILE_DURATION.record(durationMs, attributes);
        }
        return recompiledClass;
    }

    private static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

    private static final String SUN_REFLECT_PACKAGE_DOT = "sun.reflect.";
    private static final String SUN_REFLECT_PACKAGE_SLASH = "sun/reflect/";

    private static final String JDK_REFLECT_PACKAGE_DOT = "jdk.internal.reflect.";
    private static final String JDK_REFLECT_PACKAGE_SLASH = "jdk/internal/reflect/";

    private final boolean isDebug;
    private final MethodConsumerFactory[] methodConsumerFactories;
    private final ClassToDisk classToDisk;
    private final int compactConstantPoolThreshold;
    private final ClassVersionVerifier classVersionVerifier;
    private final SkipClassRecompilation skipClassRecompilation;
    private final Instrumentation instAPI;
    private final boolean preferRetransform;
    private final ClassHeaderVerifier classHeaderVerifier;
    private final ClassTransformationCondition classTransformationCondition;
    private final boolean stripStackMapFramesFromJava6;

    AgentRecompiler(
            boolean isDebug,
            Instrumentation api,
            boolean preferRetransformClasses,
            SkipClassRecompilation skipClassRecompilation,
            int compactConstantPoolThreshold,
            ClassVersionVerifier classVersionVerifier,
            ClassToDisk classToDisk,
            ClassInformationService classInformationService,
            FixedOptionValue<String[]> verboseLoadingClassNames,
            ClassTransformationCondition classTransformationCondition,
            MethodConsumerFactory[] methodConsumerFactories,
            boolean stripStackMapFramesFromJava6) {
        super(classInformationService);
        instAPI = api;
        this.isDebug = isDebug;
        this.compactConstantPoolThreshold = compactConstantPoolThreshold;
        this.skipClassRecompilation = skipClassRecompilation;
        this.classVersionVerifier = classVersionVerifier;
        this.classToDisk = classToDisk;
        // Decided once here; the constructor throws if the JVM can neither retransform nor
        // redefine.
        this.preferRetransform = shouldPreferRetransform(preferRetransformClasses);
        this.classHeaderVerifier = ClassHeaderVerifier.make(verboseLoadingClassNames);
        this.classTransformationCondition = classTransformationCondition;
        this.methodConsumerFactories = methodConsumerFactories;
        this.stripStackMapFramesFromJava6 = stripStackMapFramesFromJava6;
    }

    @Override
    public void reloadAll(Set<Class> classes) {
        // An empty or null set returns early, so no redefine or retransform call is made.
        if (classes == null || classes.size() == 0) {
            return;
        }
        if (isDebug) {
            VMLog.info(LOG_CATEGORY, "Reloading " + classes);
        }
        // Both paths return an empty set on any failure, so the logged set may be empty even when
        // classes were passed in.
        final Set<Class> reloaded = preferRetransform ? retransformAll(classes) : redefineAll(classes);
        if (isDebug) {
            VMLog.info(LOG_CATEGORY, "Reloaded " + reloaded);
        }
    }

    /**
     * Order matters: the transformer must be registered before the reload, because both reload
     * paths only change a class when the JVM feeds its bytes through that transformer.
     */
    void start() {
        enableTransformer();
        reloadAll(makeContainerForClasses(Arrays.asList(instAPI.getAllLoadedClasses())));
    }

    @Override
    protected ClassWriterVisitor makeClassWriter(RecompilerClassVisitor clazz) {
        return new ClassWriterVisitor(clazz, compactConstantPoolThreshold);
    }

    private void enableTransformer() {
        // The second argument must match preferRetransform, since retransformClasses only calls
        // transformers registered as retransform-capable.
        instAPI.addTransformer(new TransformImpl(), preferRetransform);
    }

    private boolean shouldPreferRetransform(boolean preferRetransformClasses) {
        // Retransform is used only when both requested and supported; for example, a request with
        // no JVM support falls back to redefine, and if redefine is also unsupported the
        // constructor throws.
        final boolean useRetransform = preferRetransformClasses && instAPI.isRetransformClassesSupported();
        if (!useRetransform && !instAPI.isRedefineClassesSupported()) {
            throw new UnsupportedOperationException("Redefine classes is unsupported by this JVM");
        }
        return useRetransform;
    }

    /**
     * Matches only classes directly in jdk.internal.reflect, in dot or slash form:
     * "jdk.internal.reflect.X" is true, while "jdk.internal.reflect.sub.X" is false because a
     * separator follows the prefix.
     */
    private static boolean isJdkReflectClass(String dotOrSlashName) {
        if (dotOrSlashName.startsWith(JDK_REFLECT_PACKAGE_DOT) && dotOrSlashName.indexOf('.', JDK_REFLECT_PACKAGE_DOT.length()) < 0) {
            return true;
        }
        if (dotOrSlashName.startsWith(JDK_REFLECT_PACKAGE_SLASH) && dotOrSlashName.indexOf('/', JDK_REFLECT_PACKAGE_SLASH.length()) < 0) {
            return true;
        }
        return false;
    }

    /**
     * Null is allowed because the superclass name from a class file can be absent; for example
     * "sun.reflect.MethodAccessorImpl" gives true and "sun.reflect.Reflection" gives false.
     */
    static boolean isMagicAccessorClass(String dotOrSlashName) {
        if (dotOrSlashName == null) {
            return false;
        }
        if (isSunReflectClass(dotOrSlashName) || isJdkReflectClass(dotOrSlashName)) {
            return dotOrSlashName.endsWith("AccessorImpl");
        }
        return false;
    }

    /**
     * java.lang.reflect is matched at any depth by prefix, while the sun and jdk reflect packages
     * count only for classes directly inside them.
     */
    static boolean isReflectionClass(String dotOrSlashName) {
        if (!dotOrSlashName.startsWith("java.lang.reflect.") && !dotOrSlashName.startsWith("java/lang/reflect/")
                && !isSunReflectClass(dotOrSlashName) && !isJdkReflectClass(dotOrSlashName)) {
            return false;
        }
        return true;
    }

    /**
     * Same direct-member rule as isJdkReflectClass, applied to the sun.reflect package.
     */
    private static boolean isSunReflectClass(String dotOrSlashName) {
        if (dotOrSlashName.startsWith(SUN_REFLECT_PACKAGE_DOT) && dotOrSlashName.indexOf('.', SUN_REFLECT_PACKAGE_DOT.length()) < 0) {
            return true;
        }
        if (dotOrSlashName.startsWith(SUN_REFLECT_PACKAGE_SLASH) && dotOrSlashName.indexOf('/', SUN_REFLECT_PACKAGE_SLASH.length()) < 0) {
            return true;
        }
        return false;
    }

    /**
     * Used for already-loaded classes on the reload paths and in the transformer when the JVM
     * passes a non-null class; the checks include the JVM's isModifiableClass and the configured
     * skip list.
     */
    private boolean isNotTransformableClass(Class clazz) {
        return clazz.isPrimitive() || clazz.isArray() || clazz.getName() == null
                || classInformationService.isVMAnonymousClass(clazz)
                || classInformationService.isMagicAccessorClass(clazz)
                || isReflectionClass(clazz.getName())
                || !instAPI.isModifiableClass(clazz)
                || classTransformationCondition.isNotTransformableClass(clazz)
                || skipClassRecompilation.shouldSkipClassRecompilation(clazz.getName());
    }

    /**
     * Name-based checks for the transformer path, where the Class object is null on first load; a
     * class whose superclass is an accessor class is excluded as well.
     */
    private boolean isNotTransformableClass(final ClassLoader loader, final ClassFileInfo classFile) {
        final String classFileSlashName = classFile.getName();
        return isMagicAccessorClass(classFileSlashName)
                || isReflectionClass(classFileSlashName)
                || classTransformationCondition.isNotTransformableClass(loader, classFileSlashName)
                || isMagicAccessorClass(classFile.getSuperclass());
    }

    /**
     * Returns null when RecompiledClass changed nothing, so the JVM keeps the bytes it already
     * has.
     */
    private byte[] recompileClass(final ClassLoader recompiledClassClassLoader, final String dotName, final Class clazz, final ClassFileInfo classFile) {
        final RecompiledClass recompiledClass = recompile(isDebug, this, recompiledClassClassLoader, clazz, dotName, classFile, classVersionVerifier, classToDisk, methodConsumerFactories, classHeaderVerifier, preferRetransform, stripStackMapFramesFromJava6);
        if (recompiledClass.isCodeModified()) {
            return recompiledClass.getRecompiledClassFile();
        }
        return null;
    }

    /**
     * Builds definitions from the bytes the service holds for each class, not from recompiled
     * bytes; redefineClasses then sends them through the transformer, which does the rewriting.
     */
    private Set<Class> redefineAll(Set<Class> classes) {
        try {
            final HashSet<Class> reloaded = makeContainerForClasses(classes.size());
            final ArrayList<ClassDefinition> newDefs = new ArrayList<>();
            for (final Class clazz : classes) {
                // Excluded classes are skipped silently, while classes with no bytecode or no
                // interested consumer are logged as skipped in debug mode.
                if (isNotTransformableClass(clazz)) {
                    continue;
                }
                final ClassDefinition newDef = redefineOne(clazz);
                if (newDef != null) {
                    reloaded.add(clazz);
                    newDefs.add(newDef);
                } else if (isDebug) {
                    VMLog.info(LOG_CATEGORY, "Skipped " + clazz);
                }
            }
            // All definitions go to the JVM in one call, so a failure here or anywhere in the loop
            // reports an empty set for the whole batch.
            instAPI.redefineClasses(newDefs.toArray(new ClassDefinition[0]));
            return reloaded;
        } catch (final Throwable failed) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled(failed);
            return Collections.emptySet();
        }
    }

    /**
     * Returns null when the service has no bytecode for the class or no method consumer factory
     * wants it, which keeps it out of the batch.
     */
    private ClassDefinition redefineOne(Class clazz) {
        final ClassFileInfo info = classInformationService.getBytecodeForClass(clazz);
        if (info == null || thereIsNoReasonToRecompile(info)) {
            return null;
        }
        return new ClassDefinition(clazz, info.getBytesTrimmed());
    }

    /**
     * Only filters classes; the JVM supplies their current bytes to the retransform-capable
     * transformer, which decides per class whether to recompile.
     */
    private Set<Class> retransformAll(final Set<Class> classes) {
        try {
            final HashSet<Class> reloaded = makeContainerForClasses(classes.size());
            for (final Class clazz : classes) {
                if (!isNotTransformableClass(clazz)) {
                    reloaded.add(clazz);
                }
            }
            // One call for the whole filtered set, so a single failure reports none of them as
            // reloaded.
            instAPI.retransformClasses(reloaded.toArray(new Class[0]));
            return reloaded;
        } catch (final Throwable failed) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled(failed);
            return Collections.emptySet();
        }
    }

    /**
     * True as soon as any non-null factory accepts the class; an exception from a factory counts
     * as no reason, so the class is left as is.
     */
    private boolean isThereReasonToRecompile(final ClassFileInfo info) {
        try {
            for (final MethodConsumerFactory mcf : methodConsumerFactories) {
                if (mcf != null && mcf.shouldProcess(info)) {
                    return true;
                }
            }
            return false;
        } catch (final Throwable failed) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled(failed);
            return false;
        }
    }

    private final boolean thereIsNoReasonToRecompile(final ClassFileInfo info) {
        return !isThereReasonToRecompile(info);
    }

    /**
     * @param slashName class name or null from JVM
     * @param clazz null when the class is being loaded for the first time
     */
    private byte[] transformImpl(
            final ClassLoader loader,
            final String slashName,
            final Class clazz,
            final byte[] bytes) {
        // Blocks transformer calls until agent startup completes, since the JVM may call the
        // transformer from other threads before then.
        AgentInitialization.waitForAgentStartup();
        // Can be null from JVM
        if (slashName == null || (clazz != null && isNotTransformableClass(clazz))) {
            return null;
        }
        // Parsed from the raw bytes because on first load there is no Class object to query.
        final ClassFileInfo classFile = new ClassFileInfo(bytes);
        if (classFile.hasNoName()
                || isNotTransformableClass(loader, classFile)
                || thereIsNoReasonToRecompile(classFile)) {
            return null;
        }
        // The JVM passes slash names; for example "a/b/C" becomes "a.b.C" for RecompiledClass.
        return recompileClass(loader, slashName.replace('/', '.'), clazz, classFile);
    }
}
