package valvirel.core.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;

import valvirel.core.Messages;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.JREInfo;
import valvirel.core.env.ModuleSupport;
import valvirel.core.env.TraceExceptionsTransformer;
import valvirel.core.env.TaintTrampolinesTransformer;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.tainting.TaintingService;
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
            DependencyLoader.init(new File(oceanicHome, "core.jar"));
            DependencyLoader.loadRecursive("valvirel.core");
            DependencyLoader.loadRecursive("renlera");
            done("core classes", since);

            since = System.nanoTime();
            TrampolineLoader.loadCoreTrampolines(hostInfo, new File(oceanicHome, "core.jar"));
            TaintingService.initialize(hostInfo, options);
            done("trampolines and tainting", since);

            // RECOMPILER slot (RECOMPILER): AgentRecompiler start.

            since = System.nanoTime();
            // Before the rules, whose linking already raises events.
            ArmrRuleEventService.start(options);
            done("security event log", since);

            // RULES slot (RULES): policy and rule files watcher.

            since = System.nanoTime();
            // Debug: only with its option on, and only for the classes loaded from here on.
            TraceExceptionsTransformer.initialize(inst);
            done("exception tracing", since);
        } finally {
            AgentInitialization.started();
        }
        ConsoleLogger.getInstance().config(Messages.coreStarted((System.nanoTime() - start) / 1000000L));
    }

    /** Records in the boot log and the built-in profile that a part has started. */
    private static void done(final String part, final long since) {
        BuiltInProfiler.record("Started " + part, since);
    }
}
