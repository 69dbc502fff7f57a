package valvirel.core.agent;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.instrument.Instrumentation;

import valvirel.core.Messages;
import valvirel.core.apip.ApiDiscovery;
import valvirel.core.armr.patch.ArmrPatchLinker;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.RecompilerAgentConfig;
import valvirel.core.agent.config.TaintingAgentConfig;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.env.AgentClassChecker;
import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.JREInfo;
import valvirel.core.env.ModuleSupport;
import valvirel.core.env.TraceExceptionsTransformer;
import valvirel.core.env.TaintTrampolinesTransformer;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.hook.HookMethodConsumerFactory;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.policy.ArmrPolicy;
import valvirel.core.policy.ArmrRuleWatcher;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.recompiler.ClassVersionVerifier;
import valvirel.core.recompiler.DefaultClassInformationService;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.SkipClassRecompilation;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.tainting.TaintingService;
import valvirel.core.trampolines.StringBufferTrampoline;
import valvirel.core.trampolines.StringBuilderTrampoline;
import valvirel.core.trampolines.StringConstructorTrampoline;
import valvirel.core.trampolines.StringTrampoline;
import valvirel.core.trampolines.TaintPropagationTrampoline;
import valvirel.otel.TelemetryInitialization;

/**
 * The core's start: each part is created and set going here, in the order the parts need. A part
 * joins with its entry point's call in its slot, followed by {@code done(part, since)}.
 */
public final class AgentInitializationSteps {

    /** The application's working directory, against which relative paths of options resolve. */
    public static final File USER_DIR = new File(System.getProperty("user.dir"));

    private AgentInitializationSteps() {
    }

    public static void start(final Instrumentation inst, final File oceanicHome, final AgentOptions options) {
        final long start = System.nanoTime();
        AgentInitialization.starting();
        try {
            options.logOptions();
            ModuleSupport.init(inst);

            long since = System.nanoTime();
            // Static initializers of the recompiler's writer and of the accessors read it, so it
            // comes first; an unsupported JRE fails here.
            final JREInfo hostInfo = JREInfo.getHostInfo();
            done("JRE check (Java " + hostInfo.getSpecVersion() + ")", since);

            since = System.nanoTime();
            BuiltInSelfTest.configure(options.get(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST));
            done("self-test configuration", since);

            since = System.nanoTime();
            // Before the transformers, so the classes they recompile are counted and the
            // exporter's classes are loaded before any transformer can see them.
            TelemetryInitialization.initializeTelemetry(options);
            done("telemetry", since);

            // Must see TaintTrampoline being loaded, which loading the core's classes below does.
            TaintTrampolinesTransformer.registerTransformer(inst);

            since = System.nanoTime();
            // Loads the core's classes without initializing them, before any transformer can see
            // them being loaded.
            final File coreJar = new File(oceanicHome, "core.jar");
            DependencyLoader.init(coreJar);
            DependencyLoader.loadRecursive("valvirel.core");
            DependencyLoader.loadRecursive("renlera");
            done("core classes", since);

            since = System.nanoTime();
            TrampolineLoader.loadCoreTrampolines(hostInfo, coreJar);
            TaintingService.initialize(hostInfo, options);
            done("trampolines and tainting", since);

            // ARMR patches are linked by one of the recompiler's method consumers (RULES).
            final ArmrPatchLinker armrPatchLinker = new ArmrPatchLinker(options.get(UserOptionsAgentConfig.USE_SYSTEM_COMPILER).getValue());
            final AgentClassChecker agentClassChecker = new AgentClassChecker();
            final DefaultClassInformationService classInformation = new DefaultClassInformationService(inst, agentClassChecker);

            since = System.nanoTime();
            final AgentRecompiler recompiler = startRecompiler(inst, hostInfo, options, armrPatchLinker, agentClassChecker, classInformation);
            done("recompiler", since);

            since = System.nanoTime();
            // Before the rules, whose linking already raises events.
            ArmrRuleEventService.start(options);
            done("security event log", since);

            since = System.nanoTime();
            // The rules file and folder are applied and watched; patches link through the recompiler.
            ArmrRuleWatcher.start(options, oceanicHome, new ArmrPolicy(armrPatchLinker, recompiler, classInformation));
            done("rules", since);

            since = System.nanoTime();
            // Polls the container's discovery request and hands it the application's endpoints.
            ApiDiscovery.start(inst);
            done("API discovery", since);

            since = System.nanoTime();
            // Debug: only with its option on, and only for the classes loaded from here on.
            TraceExceptionsTransformer.initialize(inst);
            done("exception tracing", since);
        } finally {
            AgentInitialization.started();
        }
        ConsoleLogger.getInstance().config(Messages.coreStarted((System.nanoTime() - start) / 1000000L));
    }

    /**
     * The recompiler, with the trampolines' hooks (when tainting is on) and the ARMR patches as its
     * method consumers; null when its option is off. Started: the loaded classes are recompiled.
     */
    private static AgentRecompiler startRecompiler(final Instrumentation inst, final JREInfo hostInfo, final AgentOptions options,
            final MethodConsumerFactory armr, final AgentClassChecker agentClassChecker, final DefaultClassInformationService classInformation) {
        if (!options.get(RecompilerAgentConfig.RECOMPILER_ENABLED).getValue())
            return null;
        MethodConsumerFactory hooks = null;
        if (options.get(TaintingAgentConfig.TAINTING_ENABLED).getValue()) {
            HookMethodConsumerFactory.addReadsOfTrampolines(inst, StringTrampoline.class);
            try {
                hooks = new HookMethodConsumerFactory(hostInfo, System.getProperty("os.name"), StringConstructorTrampoline.SLASH_NAME,
                        StringTrampoline.class, StringBuilderTrampoline.class, StringBufferTrampoline.class,
                        StringConstructorTrampoline.class, TaintPropagationTrampoline.class);
            } catch (IOException unreadable) {
                throw new UncheckedIOException(unreadable);
            }
        }
        final AgentRecompiler recompiler = new AgentRecompiler(options.get(RecompilerAgentConfig.DEBUG).getValue(), inst,
                options.get(RecompilerAgentConfig.PREFER_RETRANSFORM).getValue(),
                new SkipClassRecompilation(options.get(RecompilerAgentConfig.SKIP_CLASSES).getValue()),
                options.get(RecompilerAgentConfig.COMPACT_CONSTANT_POOL_THRESHOLD).getValue(),
                new ClassVersionVerifier(hostInfo, options.get(RecompilerAgentConfig.MIN_CLASS_VERSION).getValue()),
                new ClassToDisk(options.get(RecompilerAgentConfig.CLASS_DUMP_DIR).getValue()),
                classInformation, options.get(RecompilerAgentConfig.VERBOSE_LOADING),
                new ClassTransformationCondition(agentClassChecker), new MethodConsumerFactory[] {hooks, armr},
                options.get(RecompilerAgentConfig.STRIP_JAVA6_FRAMES).getValue());
        recompiler.start();
        return recompiler;
    }

    /** Records in the boot log and the built-in profile that a part has started. */
    private static void done(final String part, final long since) {
        BuiltInProfiler.record("Started " + part, since);
    }
}
