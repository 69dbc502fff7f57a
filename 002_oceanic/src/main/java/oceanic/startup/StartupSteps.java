/*
 * Boots the agent in stages: initializeStartUpServices builds the logger, encryption, rule
 * versions read from the core.jar manifest, shared event and discovery objects and the optional
 * controller configuration, and bundles them into a StartupServices. initCapabilities publishes
 * those objects under string keys through CapabilityContainer. startCoreMain opens controller
 * communication when a controller configuration exists, then runs valvirel.core.Main.startAgent
 * inside a class loader built over core.jar. Both later calls read from the StartupServices
 * result, so the first must run before either. Fatal setup problems log a severe message and halt
 * the JVM with status 1 instead of throwing.
 */
package oceanic.startup;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oceanic.ArmrInfo;
import oceanic.Messages;
import oceanic.MessagesWhitelabel;
import oceanic.Product;
import oceanic.ai.CapabilityContainer;
import oceanic.apip.ApipDebugHelpers;
import oceanic.apip.DebugDiscoveryListener;
import oceanic.apip.RemoteDiscoveryListener;
import oceanic.apip.SimpleDiscoveryRequestStatus;
import oceanic.configuration.Configuration;
import oceanic.configuration.ConfigurationException;
import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.JreConfiguration;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.configuration.SimpleAgentIdentity;
import oceanic.connectivity.SSLUtils;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.events.HostEvents;
import oceanic.logger.AgentLogger;
import oceanic.logger.Logger;
import oceanic.metrics.MetricsReporter;
import oceanic.portal.AgentNamer;
import oceanic.portal.ControllerInitializer;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;
import oceanic.properties.Algorithm;
import oceanic.properties.Encryption;
import oceanic.utils.ModuleUtils;
import oceanic.utils.StringUtils;
import oceanic.utils.VMManagementHelper;

public abstract class StartupSteps
{


    /**
     * Order matters here: the logger needs the pid, encryption must exist before the controller
     * configuration that takes it, and core.jar is checked before its manifest is read. A missing
     * core.jar or an invalid controller configuration halts the VM instead of returning.
     */
    public static StartupServices initializeStartUpServices(final Instrumentation inst, final String oceanicHome, File agentJar, AgentProperties agentProperties) throws Error {
        final VMManagementHelper.PidResult pidResult = VMManagementHelper.getPidResult();
        // The pid is used even when looking it up failed; the warning below reports both the error
        // and the pid value that came back.
        final Logger logger = AgentLogger.createDefault(agentProperties, pidResult.getPid());

        if (pidResult.hasError())
            logger.warning(Messages.warnFailedToGetPid(pidResult.getError(), pidResult.getPid()));
        // Initialize encryption.
        final Algorithm algorithm = Algorithm.fromName(agentProperties.getValue(AgentProperty.JASYPT_ENCRYPTOR_ALGORITHM));
        final Encryption encryption = Encryption.make(logger, algorithm);

        Configuration.init(logger, agentProperties, pidResult.getPid());

        // Log information about the environment this agent runs in (aka boot log)
        Configuration.logBootInfo(logger, agentProperties);
        // Runs before the controller configuration and before communication with the controller
        // starts, so any relaxed certificate checking is already in place for the first
        // connection.
        disableSSLValidationIfNeeded(logger, agentProperties);

        logger.config(Messages.startingProduct());

        // Compute this agent build's characteristics.
        verifyOceanicHome(oceanicHome, "core.jar", logger);

        final Map<String, String> manifest = Configuration.getValvirelJarManifestValues(new File(oceanicHome, "core.jar"), logger);
        // May be null when the ARMR-Versions entry cannot be parsed; that null is passed to
        // ArmrInfo.make, and the check below logs again if the versions or models come out null.
        final int[][] manifestVersions = loadArmrManifestVersions(logger, manifest);
        final String valvirelVersion = manifest.get("Implementation-Version");
        final Product product = new Product(ArmrInfo.ALL_ARMR_RULE_TYPES);
        final ArmrInfo armrInfo = ArmrInfo.make(product.getSupportedArmrModels(), manifestVersions);
        if (armrInfo.getVersions() == null || armrInfo.getModels() == null)
            logger.severe("Unable to provide ARMR version information");

        final SimpleDiscoveryRequestStatus apiDiscoveryStatus = new SimpleDiscoveryRequestStatus();
        final HostEvents hostEvents = new HostEvents();
        final RuleConfigurationChangeNotifier ruleChangeNotifier = new RuleConfigurationChangeNotifier();
        final EventsDispatcherConfiguration eventsDispatcherConfiguration = new EventsDispatcherConfiguration();
        final RemoteDiscoveryListener remoteApiDiscoveryListener = RemoteDiscoveryListener.newInstance(eventsDispatcherConfiguration);
        final SimpleAgentIdentity agentIdentity = new SimpleAgentIdentity(AgentNamer.makeAgentName(agentProperties));
        final SimplePrivilegedContext privilegedContext = new SimplePrivilegedContext();


        // The VM terminates if the controller configuration is invalid.
        ControllerConfiguration controllerConfiguration;
        try {
            controllerConfiguration = createControllerConfiguration(logger, new File(oceanicHome), agentJar, agentProperties, encryption);
        } catch (ConfigurationException e) {
            bootErrorAndHalt(logger, e);

            // bootErrorAndHalt never returns, because halt ends the VM, but Java cannot see that;
            // this throw ends the catch block so controllerConfiguration counts as definitely
            // assigned after the try.
            throw new Error("Unreachable code reached (critical halt failure)!");
        }

        configureTelemetry(controllerConfiguration, agentProperties);

        // Keeps the text after the last '/'; for "/opt/agent/agent.jar" this gives "agent.jar".
        // With no '/', lastIndexOf gives -1, so the substring starts at 0 and the whole string is
        // kept.
        String agentJarFilename = agentJar.toString().substring(agentJar.toString().lastIndexOf('/')+1);
        return new StartupServices(logger, inst, agentProperties, product, valvirelVersion, apiDiscoveryStatus, hostEvents, ruleChangeNotifier,
                        remoteApiDiscoveryListener, agentIdentity, privilegedContext, controllerConfiguration, eventsDispatcherConfiguration,
                        armrInfo, manifest, encryption, agentJarFilename);
    }


    /**
     * Builds the map of shared objects that is handed to CapabilityContainer. Every value comes
     * from startupServices, except the boot timestamp, the metrics singleton and the optional
     * debug listener.
     */
    public static void initCapabilities(StartupServices startupServices, AgentProperties properties) {
        final Map<String, Object> capabilities = new HashMap<>();

        capabilities.put("console.logging", startupServices.getLogger());
        capabilities.put("armr.supportedArmrVersions", startupServices.getArmrInfo().getVersions());
        capabilities.put("events.common", startupServices.getHostEvents());

        // When APIP_FOLDER is set, a debug listener that writes to apip.oceanic.log in that folder
        // takes the place of the remote discovery listener under the callback key.
        final Object debugApipListener = getDebugApiDiscoveryV1Capability(properties);
        capabilities.put(
                "apip.discovery.callback",
                debugApipListener != null ? debugApipListener : startupServices. getRemoteApiDiscoveryListener()
        );
        capabilities.put("apip.discovery.request", startupServices.getApiDiscoveryStatus());
        capabilities.put("configuration.ruleFile", startupServices.getRuleChangeNotifier());
        capabilities.put("configuration.agentBootTimestamp", Configuration.AGENT_BOOT_TIME_STAMP);
        capabilities.put("configuration.agentIdentity", startupServices.getAgentIdentity());
        capabilities.put("privileges.agentPrivilegedContext", startupServices.getPrivilegedContext());
        capabilities.put("metrics.reporter", MetricsReporter.INSTANCE);

        final String discoveryDelay = properties.getValue(AgentProperty.APIP_DISCOVERY_DELAY);

        // The delay must parse as an int; a non-numeric value throws NumberFormatException out of
        // this method before anything is published.
        if (discoveryDelay != null)
            ApipDebugHelpers.scheduleApiDiscovery(startupServices.getApiDiscoveryStatus(), Integer.parseInt(discoveryDelay));

        publishCapabilities(capabilities);
    }


    /**
     * Publishes the whole map in one call, after every key has been filled in.
     */
    private static void publishCapabilities(final Map<String, Object> capabilities) {
        CapabilityContainer.setCapabilities(capabilities);
    }


    private static Object getDebugApiDiscoveryV1Capability(final AgentProperties properties) {
        final String apipFolder = properties.getValue(AgentProperty.APIP_FOLDER);

        return apipFolder == null ? null : new DebugDiscoveryListener(new File(apipFolder, "apip.oceanic.log"));
    }


    /**
     * URL order is the search order of the core class loader: the jar root comes first, then one
     * folder inside core.jar for each Java version check that holds. More than one check can hold,
     * so several folders may be added.
     */
    private static URL[] getClassLoaderURLs(final File coreJarFile) throws MalformedURLException {
        final ArrayList<URL> urls = new ArrayList<>();

        // Base
        urls.add(coreJarFile.toURL());
        // java version specific
        if (JreConfiguration.isJava7Minus())
            urls.add(getJavaVersionSpecificURLInCoreJar(coreJarFile, "Java7minus"));
        if (JreConfiguration.isJava8Minus())
            urls.add(getJavaVersionSpecificURLInCoreJar(coreJarFile, "Java8minus"));
        if (JreConfiguration.isJava8Plus())
            urls.add(getJavaVersionSpecificURLInCoreJar(coreJarFile, "Java8plus"));
        if (JreConfiguration.isJava9Plus())
            urls.add(getJavaVersionSpecificURLInCoreJar(coreJarFile, "Java9plus"));

        return urls.toArray(new URL[0]);
    }

    private static URL getJavaVersionSpecificURLInCoreJar(final File coreJarFile, final String versionSpecificFolder) throws MalformedURLException {
        // Builds a jar URL for a folder inside the jar; for /a/core.jar and "Java9plus" it gives
        // jar:file:/a/core.jar!/Java9plus/. The trailing slash makes URLClassLoader treat the
        // entry as a directory root.
        return new URL("jar:" + coreJarFile.toURI().toURL().toString() + "!/" + versionSpecificFolder + "/");
    }

    /**
     * Starts a new class loader for the core package, loads the main class and
     * start method and invoke the later.
     */
    public static void startCoreMain(final String args, final StartupServices startupServices, String oceanicHome)
    {
        // Unpacks every service from the bundle into the private overload below.
        startCoreMain(args, startupServices.getInstrumentation(), oceanicHome, startupServices.getHostEvents(), startupServices.getApiDiscoveryStatus(),
                startupServices.getRuleChangeNotifier(), startupServices.getRemoteApiDiscoveryListener(), startupServices.getAgentIdentity(),
                startupServices.getPrivilegedContext(), startupServices.getProperties(), startupServices.getControllerConfiguration(),
                startupServices.getLogger(), startupServices.getProduct(), startupServices.getArmrInfo(), startupServices.getValvirelVersion(),
                startupServices.getManifest(), startupServices.getEventsDispatcherConfiguration(), startupServices.getEncryption(), startupServices.getAgentJarFilename());
    }


    private static void startCoreMain(final String args, final Instrumentation instrumentAPI, final String oceanicHome,
                                      final HostEvents hostEvents, final SimpleDiscoveryRequestStatus apiDiscoveryStatus,
                                      final RuleConfigurationChangeNotifier ruleChangeNotifier,
                                      final RemoteDiscoveryListener remoteApiDiscoveryListener, final SimpleAgentIdentity agentIdentity,
                                      final SimplePrivilegedContext privilegedContext, final AgentProperties properties,
                                      final ControllerConfiguration controllerConfiguration,
                                      final Logger logger, final Product product,  final ArmrInfo armrInfo, final String valvirelVersion,
                                      final Map<String, String> manifest, final EventsDispatcherConfiguration eventsDispatcherConfiguration,
                                      final Encryption encryption, final String agentJarFilename)
    {
        try
        {
            Configuration.logAgentTitleVersionVendor(logger, manifest);

            // A null configuration means no controller is present, so communication setup is
            // skipped and the core still starts.
            if (controllerConfiguration != null)
                ControllerInitializer.initializeCommunicationWithController(product, armrInfo, valvirelVersion, args, hostEvents, apiDiscoveryStatus, ruleChangeNotifier,
                        remoteApiDiscoveryListener, agentIdentity, privilegedContext, controllerConfiguration, logger, eventsDispatcherConfiguration,
                        encryption, agentJarFilename, properties);

            final File coreJarfile = new File(oceanicHome, "core.jar");

            final URL[] urls = getClassLoaderURLs(coreJarfile);
            // Its parent is the loader of the startup classes, so by default classes resolve
            // parent-first, and only the prefixes checked below are looked up in core.jar first.
            final URLClassLoader coreClassLoader = new URLClassLoader(urls, getCoreClassloaderParent())
            {
                @Override
                public Class loadClass(String name) throws ClassNotFoundException {
                    // Sends the one-argument form through the two-argument override, so every
                    // lookup takes the routing below.
                    return loadClass(name, false);
                }

                private boolean isClassPresentInCoreJar(final String name) {
                    // Classes under org.objectweb. are loaded only from this loader's URLs and
                    // never from the parent, so the core uses its own bundled copy.
                    return name.startsWith("org.objectweb.");
                }

                private boolean isClassPresentInCompilerJar(final String name) {
                    return name.startsWith("com.sun.source.") || name.startsWith("com.sun.tools.") || name.startsWith("javax.annotation.processing.") || name.startsWith("javax.lang.model.") || name.startsWith("javax.tools.");
                }

                @Override
                public Class loadClass(String name, boolean resolve) throws ClassNotFoundException
                {
                    // A class this loader has already defined is returned at once, so each name is
                    // defined here only once.
                    Class c = super.findLoadedClass(name);

                    if (c == null) {
                        if (isClassPresentInCoreJar(name)) {
                            c = findClass(name);
                        } else if (isClassPresentInCompilerJar(name) && !properties.getBooleanOrFalse(AgentProperty.USE_SYSTEM_COMPILER)) {
                            // Without UseSystemCompiler a compiler in core.jar wins; a miss falls
                            // back to the system compiler, as UseSystemCompiler always does.
                            try {
                                c = findClass(name);
                            } catch (ClassNotFoundException failed) {
                                c = super.loadClass(name, resolve);
                            }
                        } else {
                            c = super.loadClass(name, resolve);
                        }
                    }

                    // The resolve flag is honoured on every path, including classes that were
                    // found already loaded.
                    if (resolve)
                        resolveClass(c);

                    return c;
                }

                @Override
                public Class findClass(String name) throws ClassNotFoundException
                {
                    // Trampoline classes are never loaded from the core jar
                    if (name.startsWith("valvirel.core.trampolines."))
                        throw new ClassNotFoundException(name);

                    return super.findClass(name);
                }

                @Override
                public URL getResource(String name) {
                    // Resources are looked up only in this loader's URLs and never in the parent,
                    // so resources in core.jar cannot be hidden by same-named ones on the agent's
                    // path.
                    return findResource(name);
                }

                @Override
                public Enumeration<URL> getResources(String name) throws IOException {
                    return findResources(name);
                }
            };
            // Properties are exported to a plain Map because that is the third parameter type of
            // startAgent.
            final Map<String, String> agentProperties = properties.export();
            final Class valvirelClass = coreClassLoader.loadClass("valvirel.core.Main");

            // Packages must be opened to the core's module before startAgent runs, since the core
            // may reflect into them.
            addHostOpens(instrumentAPI, logger, valvirelClass);

            final Method mainMethod = valvirelClass.getDeclaredMethod("startAgent", Instrumentation.class, String.class, Map.class);

            // setAccessible lets the call work even if startAgent is not public.
            mainMethod.setAccessible(true);

            // The receiver is null, so startAgent must be static; an exception it throws reaches
            // the catch below wrapped in InvocationTargetException.
            mainMethod.invoke(null, instrumentAPI, oceanicHome, agentProperties);
        }
        catch (final Throwable t)
        {
            // The stack trace goes to the configured system error stream before the halt, because
            // halt skips shutdown hooks that might otherwise flush logs.
            t.printStackTrace(Configuration.getSystemErr());
            bootErrorAndHalt(logger, t);
        }
    }

    private static ClassLoader getCoreClassloaderParent() {
        // A core class that names CapabilityContainer is not in the org.objectweb. or compiler
        // prefixes, so it resolves through this parent and sees the same class and the
        // capabilities published to it.
        return CapabilityContainer.class.getClassLoader();
    }

    public static void bootErrorAndHalt(Logger logger, final String message)
    {
        logger.severe(message);
        // halt stops the VM with status 1 without running shutdown hooks, so no other startup code
        // runs after this.
        Runtime.getRuntime().halt(1);
    }

    private static void bootErrorAndHalt(final Logger logger, final Throwable error)
    {
        logger.severe(error);
        Runtime.getRuntime().halt(1);
    }

    public static void disableSSLValidationIfNeeded(final Logger logger, final AgentProperties agentProperties)
    {
        // Certificate validation is turned off only when the conditions below all agree; with
        // every property unset the answer is false.
        if (shouldDisableSSLCertificateValidation(agentProperties))
        {
            try
            {
                SSLUtils.disableSSLCertificateValidation();
            }
            catch (GeneralSecurityException error)
            {
                logger.severe("Error while preparing SSLSocketFactory. " + error.getMessage());
                logger.severe("Unable to disable " + AgentProperty.CONTROLLER_SSL_VALIDATION.key() + ".");
            }
        }
    }

    /**
     * Defaults are: controller present, secure and validating, and no relay. The result is true
     * only when validation is set to false, present and secure are not set to false, and relay is
     * not set to true.
     */
    private static boolean shouldDisableSSLCertificateValidation(final AgentProperties properties)
    {
        final boolean isControllerPresent = properties.getBooleanOrTrue(AgentProperty.CONTROLLER_PRESENT);
        final boolean isControllerSecure = properties.getBooleanOrTrue(AgentProperty.CONTROLLER_SECURE);
        final boolean shouldPerformCertificateValidation = properties.getBooleanOrTrue(AgentProperty.CONTROLLER_SSL_VALIDATION);
        final boolean isRelayUsed = properties.getBooleanOrFalse(AgentProperty.CONTROLLER_RELAY);

        return isControllerPresent && isControllerSecure && !shouldPerformCertificateValidation && !isRelayUsed;
    }

    private static ControllerConfiguration createControllerConfiguration(final Logger logger, final File oceanicHome,
                                                                         final File agentJar,
                                                                         final AgentProperties properties,
                                                                         final Encryption encryption) throws ConfigurationException
    {
        // Without a controller this returns null, which startCoreMain and configureTelemetry take
        // to mean non-controller mode.
        if (!properties.getBooleanOrTrue(AgentProperty.CONTROLLER_PRESENT))
            return null;

        // The warning is logged only when none of the three sources of controller settings was
        // given by the user, so defaults are in use.
        if (!properties.isSpecifiedByUser(AgentProperty.WARATEK_PROPERTIES) && !properties.isSpecifiedByUser(AgentProperty.OCEANIC_PROPERTIES) &&
                !properties.isSpecifiedByUser(AgentProperty.CONTROLLER_HOST))
            logger.warning(Messages.notSpecifiedOption(MessagesWhitelabel.DEFAULT_FILENAME_PROPERTY.key()));

        // A controller setup needs Elasticsearch; setting it to false fails startup through the
        // ConfigurationException handled by the caller.
        if (!properties.getBooleanOrTrue(AgentProperty.ELASTICSEARCH_PRESENT))
            throw new ConfigurationException(Messages.elasticSearchNotConfigured());

        return ControllerConfiguration.createFromProperties(logger, oceanicHome, agentJar, properties, encryption);
    }

    private static void verifyOceanicHome(final String oceanicHome, final String valvirelJarFileName, final Logger logger)
    {
        final File valvirelFile = new File(oceanicHome, valvirelJarFileName);

        // Requires a regular file; a missing file or a directory with that name halts the VM.
        if (!valvirelFile.isFile())
            bootErrorAndHalt(logger, "Could not find " + valvirelJarFileName + " in " + oceanicHome);
    }

    private static int[][] loadArmrManifestVersions(final Logger logger, final Map<String, String> manifest)
    {
        try
        {
            // Expects comma-separated major.minor pairs; "1.0,2.3" becomes {{1,0},{2,3}}.
            final String csvVersions = manifest.get("ARMR-Versions");
            final List<String> allVersions = StringUtils.csvToList(csvVersions);
            final int[][] numericVersions = new int[allVersions.size()][];

            for (int index = 0; index < allVersions.size(); index++)
            {
                final String[] splitVersion = allVersions.get(index).split("[.]");

                // Exactly two parts are required, so "1.0.1" or "1" throws here and the whole
                // result becomes null.
                if (splitVersion.length != 2)
                    throw new IllegalStateException();

                numericVersions[index] = new int[2];
                numericVersions[index][0] = Integer.parseInt(splitVersion[0]);
                numericVersions[index][1] = Integer.parseInt(splitVersion[1]);
            }

            return numericVersions;
        }
        catch (final Exception exception)
        {
            // Any failure, including a non-numeric part, is logged and turned into null instead of
            // being thrown.
            logger.severe("Unable to provide ARMR version information");

            return null;
        }
    }

    private static void addHostOpens(final Instrumentation inst, final Logger logger, final Class clazz) {
        // Module opens exist only on runtimes with a module system; on older ones there is nothing
        // to open.
        if (!ModuleUtils.HAS_MODULE_SYSTEM) {
            return;
        }

        try {
            final Object agentModule = ModuleUtils.getModuleForClass(clazz);

            // Opens the listed java.base packages to the module that holds the core's Main class,
            // which allows deep reflection into them; the instrumentation handle is what grants
            // the opens.
            ModuleUtils.addOpensToModule(inst, ModuleUtils.getModule("java.base"), agentModule,
                    "java.lang", "java.lang.reflect", "java.net", "jdk.internal.misc", "sun.net.dns", "sun.invoke.util");
        } catch (final Throwable t) {
            // Failing to open these packages halts startup instead of letting the core run without
            // access.
            StartupSteps.bootErrorAndHalt(logger, t);
        }
    }


    private static void configureTelemetry(ControllerConfiguration controllerConfiguration, AgentProperties agentProperties) {
        // Null means no controller, and the method returns at once.
        if (controllerConfiguration == null) {
            // Telemetry is not configured in non-controller mode.
            return;
        }
    }

}
