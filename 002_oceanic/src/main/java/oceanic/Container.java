/*
 * Acts as a Java agent's startup entry point and runs only when the agent is loaded at JVM
 * startup; loading by attach later is rejected. premain locates the agent jar and treats its
 * parent directory as the home directory. It then loads the agent properties and builds the
 * startup services that later steps share for the logger and configuration. Before capabilities
 * and the core main start, it opens JDK-internal packages to the agent's module and appends the
 * trampolines jar to the bootstrap class path. It also records the controller's instance identity
 * when a controller configuration exists.
 */
package oceanic;

import static oceanic.Messages.UNSUPPORTED_STARTUP_ORDER_EXCEPTION;
import static oceanic.Messages.failedToInitializeModuleSystem;
import static oceanic.Messages.failedToLoadTrampolines;
import static oceanic.utils.ModuleUtils.HAS_MODULE_SYSTEM;
import static oceanic.utils.ModuleUtils.addOpensToModule;
import static oceanic.utils.ModuleUtils.getModule;
import static oceanic.utils.ModuleUtils.getModuleForClass;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;

import oceanic.configuration.Configuration;
import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.ControllerConfiguration.InstanceIdentityConfiguration;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.properties.PropertiesLoader;
import oceanic.startup.StartupServices;
import oceanic.startup.StartupSteps;
import oceanic.utils.FilePathUtils;

public final class Container
{

    /**
     * Makes premain run at most once per JVM: getAndSet is atomic, so even concurrent or repeated
     * calls see true and return after the first.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Left null when the startup services supply no controller configuration.
     */
    private static InstanceIdentityConfiguration instanceIdentity;

    public static void premain(final String args, final Instrumentation inst)
    {

        if (initialized.getAndSet(true))
        {
            return;
        }

        final File agentJar = Configuration.getAgentJarLocation(Container.class);

        // The home directory is the folder holding the agent jar, and the trampolines jar is
        // resolved inside it.
        final String oceanicHome = FilePathUtils.normalize(agentJar.getParentFile());

        AgentPropertiesImpl agentProperties = PropertiesLoader.load();
        StartupServices startupServices = StartupSteps.initializeStartUpServices(inst, oceanicHome, agentJar, agentProperties);

        // The packages are opened first, then the trampolines are added, and only then do
        // capabilities and the core main start.
        addRequiredOpens(inst, startupServices);

        addTrampolinesJar(inst, oceanicHome, startupServices);

        ControllerConfiguration controllerConfiguration = startupServices.getControllerConfiguration();
        if (controllerConfiguration != null) {
            instanceIdentity = controllerConfiguration.getInstanceIdentityConfiguration();
        }
        StartupSteps.initCapabilities(startupServices, agentProperties);
        StartupSteps.startCoreMain(args, startupServices, oceanicHome);
    }

    /**
     * Any failure to open core-t.jar is fatal to startup and is reported through the startup
     * logger.
     */
    private static void addTrampolinesJar(final Instrumentation inst, final String oceanicHome, final StartupServices startupServices)
            throws Error
    {
        final File trampolinesFile = new File(oceanicHome, "core-t.jar");
        JarFile trampolineJar;
        try
        {
            trampolineJar = new JarFile(trampolinesFile);
        }
        catch (IOException e)
        {
            StartupSteps.bootErrorAndHalt(startupServices.getLogger(), failedToLoadTrampolines(trampolinesFile, e));
            // This throw lets the compiler treat trampolineJar as definitely assigned at the
            // append below, because the catch block cannot fall through.
            throw new Error(UNSUPPORTED_STARTUP_ORDER_EXCEPTION);
        }

        // The bootstrap class loader also searches this jar, so classes it loads can resolve the
        // trampoline classes.
        inst.appendToBootstrapClassLoaderSearch(trampolineJar);
    }

    /**
     * Attach-time loading is refused outright, so the agent must be given on the command line for
     * premain to run.
     */
    public static void agentmain(final String args, final Instrumentation inst) throws Exception
    {
        throw new UnsupportedOperationException(UNSUPPORTED_STARTUP_ORDER_EXCEPTION);
    }

    private static void addRequiredOpens(final Instrumentation inst, StartupServices startupServices)
    {
        // Runtimes without a module system have no encapsulated packages, so there is nothing to
        // open.
        if (!HAS_MODULE_SYSTEM)
        {
            return;
        }

        try
        {
            final Object oceanicModule = getModuleForClass(Container.class);

            // Opens the HTTP and HTTPS protocol handler packages of java.base to the agent's
            // module.
            addOpensToModule(
                    inst,
                    getModule("java.base"),
                    oceanicModule,
                    "sun.net.www.protocol.https",
                    "sun.net.www.protocol.http"
            );

            addOpensToModule(
                    inst,
                    getModule("java.management"),
                    oceanicModule,
                    "sun.management"
            );
        }
        catch (Exception e)
        {
            startupServices.getLogger().severe(e);
            StartupSteps.bootErrorAndHalt(startupServices.getLogger(), failedToInitializeModuleSystem(e));
        }
    }
}
