/*
 * Bundles the seventeen objects startup produced into one immutable value for the later steps.
 * Each field is final and set once by the constructor, and each getter returns the stored
 * reference with no null checks or copies, so a null argument only shows up when a later step uses
 * it. Mutable objects inside, such as the event store, the privileged context and the manifest
 * map, are shared with every holder, so a change made through one getter is seen by all.
 */
package oceanic.startup;

import java.lang.instrument.Instrumentation;
import java.util.Map;

import oceanic.ArmrInfo;
import oceanic.Product;
import oceanic.apip.RemoteDiscoveryListener;
import oceanic.apip.SimpleDiscoveryRequestStatus;
import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.configuration.SimpleAgentIdentity;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.events.HostEvents;
import oceanic.logger.Logger;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentProperties;
import oceanic.properties.Encryption;

/** What the startup steps built, handed on to capabilities and the core start. */
public class StartupServices {

    private final Logger logger;
    private final Instrumentation instrumentation;
    private final AgentProperties properties;
    private final Product product;
    private final String valvirelVersion;
    private final SimpleDiscoveryRequestStatus apiDiscoveryStatus;
    /**
     * The store that EventsDispatcher drains in batches of up to 500; events reach the controller
     * only if the producers and the dispatcher share this one instance.
     */
    private final HostEvents hostEvents;
    private final RuleConfigurationChangeNotifier ruleChangeNotifier;
    private final RemoteDiscoveryListener remoteApiDiscoveryListener;
    private final SimpleAgentIdentity agentIdentity;
    /**
     * Counts nesting per thread, so one instance serves all threads, but each start has to be
     * ended on the same thread that made it.
     */
    private final SimplePrivilegedContext privilegedContext;
    private final ControllerConfiguration controllerConfiguration;
    /**
     * Supplies the attempt count and the pause in milliseconds that EventsDispatcher uses between
     * failed deliveries.
     */
    private final EventsDispatcherConfiguration eventsDispatcherConfiguration;
    private final ArmrInfo armrInfo;
    /**
     * Returned by reference from getManifest, so a caller that changes the map changes what every
     * later reader sees.
     */
    private final Map<String, String> manifest;
    /**
     * May already use the default algorithm if the configured one failed to initialise;
     * decryptIfEncrypted returns text not in ENC(...) form, and text it cannot decrypt, unchanged.
     */
    private final Encryption encryption;
    private final String agentJarFilename;

    /**
     * Arguments are stored in declaration order; valvirelVersion and agentJarFilename are both
     * String, so swapping them still compiles.
     */
    public StartupServices(final Logger logger, final Instrumentation instrumentation,
                           final AgentProperties properties, final Product product,
                           final String valvirelVersion,
                           final SimpleDiscoveryRequestStatus apiDiscoveryStatus,
                           final HostEvents hostEvents,
                           final RuleConfigurationChangeNotifier ruleChangeNotifier,
                           final RemoteDiscoveryListener remoteApiDiscoveryListener,
                           final SimpleAgentIdentity agentIdentity,
                           final SimplePrivilegedContext privilegedContext,
                           final ControllerConfiguration controllerConfiguration,
                           final EventsDispatcherConfiguration eventsDispatcherConfiguration,
                           final ArmrInfo armrInfo, final Map<String, String> manifest,
                           final Encryption encryption, final String agentJarFilename) {
        this.logger = logger;
        this.instrumentation = instrumentation;
        this.properties = properties;
        this.product = product;
        this.valvirelVersion = valvirelVersion;
        this.apiDiscoveryStatus = apiDiscoveryStatus;
        this.hostEvents = hostEvents;
        this.ruleChangeNotifier = ruleChangeNotifier;
        this.remoteApiDiscoveryListener = remoteApiDiscoveryListener;
        this.agentIdentity = agentIdentity;
        this.privilegedContext = privilegedContext;
        this.controllerConfiguration = controllerConfiguration;
        this.eventsDispatcherConfiguration = eventsDispatcherConfiguration;
        this.armrInfo = armrInfo;
        this.manifest = manifest;
        this.encryption = encryption;
        this.agentJarFilename = agentJarFilename;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * The Instrumentation handle that later steps need for calls such as
     * ModuleUtils.addOpensToModule.
     */
    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public AgentProperties getProperties() {
        return properties;
    }

    public Product getProduct() {
        return product;
    }

    public String getValvirelVersion() {
        return valvirelVersion;
    }

    public SimpleDiscoveryRequestStatus getApiDiscoveryStatus() {
        return apiDiscoveryStatus;
    }

    public HostEvents getHostEvents() {
        return hostEvents;
    }

    public RuleConfigurationChangeNotifier getRuleChangeNotifier() {
        return ruleChangeNotifier;
    }

    public RemoteDiscoveryListener getRemoteApiDiscoveryListener() {
        return remoteApiDiscoveryListener;
    }

    public SimpleAgentIdentity getAgentIdentity() {
        return agentIdentity;
    }

    public SimplePrivilegedContext getPrivilegedContext() {
        return privilegedContext;
    }

    public ControllerConfiguration getControllerConfiguration() {
        return controllerConfiguration;
    }

    public EventsDispatcherConfiguration getEventsDispatcherConfiguration() {
        return eventsDispatcherConfiguration;
    }

    public ArmrInfo getArmrInfo() {
        return armrInfo;
    }

    public Map<String, String> getManifest() {
        return manifest;
    }

    public Encryption getEncryption() {
        return encryption;
    }

    public String getAgentJarFilename() {
        return agentJarFilename;
    }
}
