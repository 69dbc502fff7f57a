/*
 * Starts and runs the agent's exchange with the controller. initializeCommunicationWithController
 * builds the registration map and constructs the instance, which creates the mode's transports and
 * reads any stored credentials. It starts the events dispatcher thread and calls contact until it
 * succeeds or the unavailable action says to stop waiting. It then starts run on a daemon thread
 * that calls contact every 30 seconds. contact is synchronized; it registers first when no
 * credentials exist, then sends a status report and acts on the answer. getNodeId reads the
 * volatile credentials without taking that lock.
 */
package oceanic.portal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import oceanic.ArmrInfo;
import oceanic.Messages;
import oceanic.Product;
import oceanic.apip.RemoteDiscoveryListener;
import oceanic.apip.SimpleDiscoveryRequestStatus;
import oceanic.configuration.AgentConfiguration;
import oceanic.configuration.Configuration;
import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.configuration.SimpleAgentIdentity;
import oceanic.connectivity.MessageTransporter;
import oceanic.connectivity.portal.PortalTransports;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.events.HostEvents;
import oceanic.logger.Logger;
import oceanic.metrics.MetricsReporter;
import oceanic.portal.messages.NodeFingerprint;
import oceanic.portal.messages.NodeRegistrationResponseMessage;
import oceanic.portal.messages.NodeStatusResponseMessage;
import oceanic.portal.status.AgentStatus;
import oceanic.portal.status.InternalNodeStatus;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.properties.AgentProperty;
import oceanic.properties.Encryption;
import oceanic.startup.StartupSteps;
import oceanic.utils.StringUtils;

/**
 * Talks to the controller: registers the node when it has no id (the id and password are kept in
 * the instance identity file), reports its status, merges the configuration and downloads the
 * rules the controller holds for it, then repeats the status exchange from a daemon thread.
 * Security events and API discovery results are delivered through the mode's transports.
 */
public final class ControllerInitializer implements Runnable {

    /**
     * Pause between status exchanges in run; the daemon thread's first exchange happens only after
     * one full interval.
     */
    private static final long STATUS_INTERVAL_MILLIS = 30000;
    /**
     * Pause between startup attempts when the unavailable action neither exits nor continues.
     */
    private static final long WAIT_RETRY_MILLIS = 5000;
    /**
     * The properties prefix plus each setting's key, used both to write and to read the identity
     * file.
     */
    private static final String NODE_ID_KEY = AgentPropertiesImpl.OCEANIC_PREFIX + AgentProperty.NODE_ID.key();
    private static final String NODE_PASSWORD_KEY = AgentPropertiesImpl.OCEANIC_PREFIX + AgentProperty.NODE_PASSWORD.key();

    private final Logger logger;
    private final AgentConfiguration agentConfiguration;
    private final PortalTransports transports;
    private final MessageTransporter transporter;
    private final AgentStatus agentStatus;
    private final ControllerConfiguration controllerConfiguration;
    private final AgentProperties properties;
    private final RuleConfigurationChangeNotifier ruleChangeNotifier;
    private final SimplePrivilegedContext privilegedContext;
    private final SimpleDiscoveryRequestStatus discoveryRequest;
    private final RemoteDiscoveryListener discoveryListener;
    /**
     * Built once at startup and sent unchanged on every registration attempt.
     */
    private final Map<String, Object> registration;
    /**
     * Volatile because register replaces it inside synchronized contact while getNodeId reads it
     * without the lock; null means the node has no id yet.
     */
    private volatile NodeCredentials credentials;
    /**
     * Only read and written inside contact, whose lock guards it; it ensures the discovery
     * listener receives the events transporter at most once.
     */
    private boolean discoveryTransportSet;

    private ControllerInitializer(final Logger logger, final ControllerConfiguration controllerConfiguration, final AgentProperties properties,
                                  final RuleConfigurationChangeNotifier ruleChangeNotifier, final SimplePrivilegedContext privilegedContext,
                                  final SimpleDiscoveryRequestStatus discoveryRequest, final RemoteDiscoveryListener discoveryListener,
                                  final Map<String, Object> registration) throws ControllerException {
        this.logger = logger;
        this.controllerConfiguration = controllerConfiguration;
        this.properties = properties;
        this.ruleChangeNotifier = ruleChangeNotifier;
        this.privilegedContext = privilegedContext;
        this.discoveryRequest = discoveryRequest;
        this.discoveryListener = discoveryListener;
        this.registration = registration;
        this.agentConfiguration = new AgentConfiguration(controllerConfiguration.getNetworkConfiguration().getPortalMode());
        // Can throw a ControllerException, for example when the trust store cannot be used, which
        // the caller turns into a boot error.
        this.transports = PortalTransports.create(logger, controllerConfiguration.getNetworkConfiguration());
        this.transporter = transports.getMessageTransporter();
        // Must come after controllerConfiguration and logger are set, because readCredentials
        // reads the identity file through them and may log a warning.
        this.credentials = readCredentials();
        // No credentials means REGISTRATION_REQUIRED, so the first contact registers; otherwise
        // the node starts as AUTHORIZED.
        this.agentStatus = new AgentStatus(credentials == null ? InternalNodeStatus.REGISTRATION_REQUIRED : InternalNodeStatus.AUTHORIZED);
    }

    public static void initializeCommunicationWithController(final Product product, final ArmrInfo armrInfo, final String valvirelVersion,
                                                             final String args, final HostEvents hostEvents,
                                                             final SimpleDiscoveryRequestStatus discoveryRequest,
                                                             final RuleConfigurationChangeNotifier ruleChangeNotifier,
                                                             final RemoteDiscoveryListener discoveryListener, final SimpleAgentIdentity agentIdentity,
                                                             final SimplePrivilegedContext privilegedContext,
                                                             final ControllerConfiguration controllerConfiguration, final Logger logger,
                                                             final EventsDispatcherConfiguration eventsDispatcherConfiguration,
                                                             final Encryption encryption, final String agentJarFilename,
                                                             final AgentProperties properties) {
        final NodeFingerprint fingerprint = controllerConfiguration.getNodeFingerprint();
        // Insertion order keeps these fields in the order they are put below.
        final Map<String, Object> registration = new LinkedHashMap<>();
        registration.put("name", agentIdentity.getName());
        registration.put("fqdn", fingerprint.getFqdn());
        registration.put("home", fingerprint.getHome());
        registration.put("agentJar", fingerprint.getAgentJar());
        registration.put("agentJarFilename", agentJarFilename);
        registration.put("valvirelVersion", valvirelVersion);
        registration.put("armrModels", product.getSupportedArmrModels());
        registration.put("armrVersions", armrInfo.getVersions());
        registration.put("args", args);
        registration.put("bootTime", Configuration.AGENT_BOOT_TIME_STAMP);
        registration.put("key", controllerConfiguration.getControllerKey());
        final ControllerInitializer controller;
        try {
            controller = new ControllerInitializer(logger, controllerConfiguration, properties, ruleChangeNotifier, privilegedContext,
                    discoveryRequest, discoveryListener, registration);
        } catch (ControllerException e) {
            // A failure while building the transports halts boot with its message before any
            // thread has been started.
            StartupSteps.bootErrorAndHalt(logger, e.getMessage());
            return;
        }
        final PortalMode mode = controller.agentConfiguration.getPortalMode();
        logger.config(Messages.selectedControllerApi(mode.label(), controller.agentConfiguration.getPortalApi()));
        // Only dedicated mode gives the dispatcher an index name; Web Portal passes null.
        final String indexName = mode == PortalMode.DEDICATED
                ? controllerConfiguration.getNetworkConfiguration().getDedicated().getIndexName() : null;
        // The dispatcher starts before the first contact, so it runs while the controller may
        // still be unreachable; it also receives this controller instance.
        startDaemon(new EventsDispatcher(logger, hostEvents, controller.transports.getEventsTransporter(), mode, indexName, controller,
                eventsDispatcherConfiguration), Messages.EVENTS_DISPATCHER_THREAD_NAME);
        // After each failed contact the unavailable action is read again: EXIT halts boot,
        // CONTINUE stops waiting, and any other value sleeps five seconds and retries. A contact
        // that succeeds or ends with a ControllerException leaves the loop at once.
        while (!controller.contact()) {
            final ControllerUnavailableAction action = controllerConfiguration.getControllerUnavailableAction();
            if (action == ControllerUnavailableAction.EXIT) {
                StartupSteps.bootErrorAndHalt(logger, Messages.controllerUnreachableExceptionMessage(mode, controller.transports.getPortalUrl()));
                return;
            }
            if (action == ControllerUnavailableAction.CONTINUE) {
                logger.info(Messages.controllerUnavailableRetry(mode));
                break;
            }
            // The result is ignored, so after an interrupt the flag stays set and later sleeps in
            // this loop return at once.
            sleep(WAIT_RETRY_MILLIS);
        }
        // Reached after a successful contact or on CONTINUE; as a daemon thread it never keeps the
        // JVM alive.
        startDaemon(controller, Messages.CONTROLLER_STATUS_THREAD_NAME);
    }

    private static void startDaemon(final Runnable task, final String name) {
        final Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns false when interrupted, after restoring the interrupt flag so the caller and later
     * blocking calls still see it.
     */
    private static boolean sleep(final long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void run() {
        // Ends when the thread is interrupted or once an answer marked the node as deleted; a
        // failed contact does not end the loop.
        while (sleep(STATUS_INTERVAL_MILLIS) && !agentStatus.getInternalNodeStatus().isNodeDeleted()) {
            contact();
        }
    }

    /** The node's id, null until it is registered. */
    String getNodeId() {
        // Reads the volatile field once, so the null check and getId use the same credentials.
        final NodeCredentials current = credentials;
        return current == null ? null : current.getId();
    }

    /** One exchange with the controller; false when it could not be reached. */
    synchronized boolean contact() {
        final PortalMode mode = agentConfiguration.getPortalMode();
        final InternalNodeStatus previous = agentStatus.getInternalNodeStatus();
        try {
            // Registers when there are no credentials or when the last known status requires it,
            // for example after the controller answered with registration required; the status
            // request below then uses the new credentials.
            if (credentials == null || previous.isRegistrationRequired()) {
                register();
            }
            final NodeStatusResponseMessage answer = transporter.putNodeStatus(credentials, agentConfiguration.getPortalApi(), statusReport());
            // The answer's status and refresh flag become one internal status, which replaces the
            // previous one before any later step.
            final InternalNodeStatus status = InternalNodeStatus.from(answer.getStatus(), answer.isConfigurationRefreshRequired());
            agentStatus.setInternalNodeStatus(status);
            logger.debug("node status: " + status);
            // The acknowledge message is logged only on the change into UNAUTHORIZED, not on every
            // exchange while that status lasts.
            if (status.isUnAuthorized() && previous != InternalNodeStatus.UNAUTHORIZED) {
                logger.info(Messages.instanceNeedAcknowledge(mode == PortalMode.WEB_PORTAL, transports.getPortalUrl()));
            }
            // These statuses end the exchange as reached without touching discovery, configuration
            // or rules.
            if (status.isUnAuthorized() || status.isNodeDeleted() || status.isRegistrationRequired()) {
                return true;
            }
            // The events transporter is handed to the discovery listener on the first answer past
            // those statuses, and only then.
            if (!discoveryTransportSet) {
                discoveryListener.setEventTransport(transports.getEventsTransporter());
                discoveryTransportSet = true;
            }
            if (answer.isApiDiscoveryRequested()) {
                discoveryRequest.requestDiscovery();
            }
            // Properties from the controller are merged before the policy refresh, so the
            // PolicyController works with the updated settings.
            if (status.isConfigurationRefreshRequired()) {
                properties.updateProperties(transporter.getNodeConfig(credentials, agentConfiguration.getPortalApi()).getProperties());
                new PolicyController(logger, agentConfiguration, agentStatus, credentials, transporter, ruleChangeNotifier,
                        privilegedContext, controllerConfiguration.getRulesFile()).refreshPolicyIfNeeded();
                logger.info(Messages.NEW_INSTANCE_APPLIED_RULES);
            } else if (previous.isRegistrationRequired() && !controllerConfiguration.getRulesFile().exists()) {
                logger.info(Messages.newInstanceAwaitingRules(mode));
            }
            return true;
        } catch (IOException e) {
            logger.debug(Messages.controllerUnreachableExceptionMessage(mode, transports.getPortalUrl()) + ": " + e);
            return false;
        } catch (ControllerException e) {
            logger.warning(e.getMessage());
            return true;
        }
    }

    private void register() throws IOException {
        logger.info(Messages.newInstanceMessage(agentConfiguration.getPortalMode()));
        final NodeRegistrationResponseMessage answer = transporter.registerNode(agentConfiguration.getPortalApi(), registration);
        // A blank node id is treated as an I/O failure, so contact reports the controller as
        // unreachable and the credentials stay as they were.
        if (StringUtils.isBlank(answer.getNodeId())) {
            throw new IOException("registration answer without a node id");
        }
        // Credentials and status change in memory before the file is written; if writing then
        // fails, the new id stays in memory and contact still returns false.
        credentials = new NodeCredentials(answer.getNodeId(), answer.getPassword());
        agentStatus.setInternalNodeStatus(InternalNodeStatus.AUTHORIZED);
        final File file = controllerConfiguration.getInstanceIdentityFile();
        // Existing entries are loaded first, so rewriting the file replaces only the id and
        // password keys.
        final Properties identity = load(file);
        identity.setProperty(NODE_ID_KEY, answer.getNodeId());
        // A null password is stored as an empty string because Properties rejects null values.
        identity.setProperty(NODE_PASSWORD_KEY, answer.getPassword() == null ? "" : answer.getPassword());
        final OutputStream out = new FileOutputStream(file);
        try {
            identity.store(out, "Instance identity assigned by the controller");
        } finally {
            out.close();
        }
        logger.info(Messages.newInstanceId(answer.getNodeId()));
    }

    /** From the instance identity file, else the NodeId and NodePassword settings; null when neither has an id. */
    private NodeCredentials readCredentials() {
        final Properties identity = load(controllerConfiguration.getInstanceIdentityFile());
        // The identity file takes precedence over the startup settings, and a blank stored id
        // falls through to them; a missing stored password yields null.
        if (!StringUtils.isBlank(identity.getProperty(NODE_ID_KEY))) {
            return new NodeCredentials(identity.getProperty(NODE_ID_KEY), identity.getProperty(NODE_PASSWORD_KEY));
        }
        final NodeCredentials startUp = controllerConfiguration.getStartUpCredentials();
        // Returns null rather than the startup object when its id is blank, which marks the node
        // as needing registration.
        return StringUtils.isBlank(startUp.getId()) ? null : startUp;
    }

    private Properties load(final File file) {
        final Properties values = new Properties();
        // A missing file, or one whose read fails, yields empty values that callers treat as
        // having no id; a read failure is only logged as a warning.
        if (file.isFile()) {
            try {
                final InputStream in = new FileInputStream(file);
                try {
                    values.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                logger.warning("unable to read " + file.getPath() + ": " + e.getMessage());
            }
        }
        return values;
    }

    /**
     * Called only from contact after registration has run whenever credentials were null, and
     * register either sets them or throws, so credentials is non-null here.
     */
    private Map<String, Object> statusReport() {
        final Map<String, Object> report = new LinkedHashMap<>();
        // The time is formatted with the portal's date pattern in the JVM's default time zone.
        report.put("time", new SimpleDateFormat(PortalApi.JVM_AGENT_DATE_TIME_PATTERN).format(new Date()));
        report.put("nodeId", credentials.getId());
        report.put("rulesFilePresent", controllerConfiguration.getRulesFile().isFile());
        report.put("discoveryStatus", discoveryListener.getDiscoveryStatus().name());
        report.put("discoveryTimestamp", discoveryListener.getDiscoveryTimestamp());
        final Map<String, Object> bytesSent = new HashMap<>();
        // One entry per message type, keyed by its name, with the byte count read from the
        // reporter by the type's ordinal.
        for (final MetricsReporter.PortalMessageType type : MetricsReporter.PortalMessageType.values()) {
            bytesSent.put(type.name(), MetricsReporter.INSTANCE.getPortalBytesSent().get(type.ordinal()));
        }
        report.put("portalBytesSent", bytesSent);
        return report;
    }
}
