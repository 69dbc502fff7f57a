/*
 * Holds the user-facing text for the agent: fixed constants for prefixes, labels, thread names and
 * warnings, plus static methods that build messages by concatenating their arguments. Several
 * builders insert a label taken from a PortalMode or the key of an AgentProperty, and some
 * constants embed property keys, so those are computed when the class initializes. The
 * package-private members serve startup code in the same package, such as Container. The class has
 * a private constructor and holds no state beyond constants.
 */
package oceanic;

import java.io.File;

import oceanic.portal.PortalApi;
import oceanic.portal.PortalMode;
import oceanic.properties.AgentProperty;
import oceanic.properties.PropertyValue;

public final class Messages
{

    /**
     * Prefixes that callers can put in front of error, warning and debug text to mark its
     * severity.
     */
    public static final String ERROR_PREFIX = "AAMS Agent error: ";

    public static final String WARNING_PREFIX = "AAMS Agent warning: ";

    public static final String DEBUG_PREFIX = "DEBUG exception: ";

    /**
     * Package-private; Container uses it both for the Error thrown after a fatal trampoline
     * failure and for the rejection in agentmain.
     */
    static final String UNSUPPORTED_STARTUP_ORDER_EXCEPTION =
            "AAMS Agent must be loaded at JVM startup.";


    /**
     * These labels are reused inside messages below, for example Elasticsearch in the
     * event-delivery failures and Portal or Web Portal in instanceNeedAcknowledge.
     */
    public static final String LABEL_CONTROLLER = "Controller";
    public static final String LABEL_PORTAL = "Portal";
    public static final String LABEL_ELASTICSEARCH = "Elasticsearch";
    public static final String LABEL_WEB_PORTAL = "Web Portal";


    public static final String UNKNOWN_ERROR = "Unknown Oceanic Error";

    /**
     * Thread names; RemoteDiscoveryListener names its sender thread with the API discovery one.
     */
    public static final String API_DISCOVERY_THREAD_NAME = "AAMS Agent API Discovery";
    public static final String EVENTS_DISPATCHER_THREAD_NAME = "AAMS Agent Events Dispatcher";
    public static final String CONTROLLER_STATUS_THREAD_NAME = "AAMS Agent Controller Status";

    public static final String INSTANCE_PROPERTIES_FILENAME_PREFIX = "instance";

    public static final String JDK_7_MINUS_TLS_V_1_2_ENFORCED =
            "AAMS Agent connections to Web Portal will utilize TLSv1.2";

    public static final String TLS_V_1_2_NOT_SUPPORTED = "This JDK does not support TLSv1.2";

    public static final String NEW_INSTANCE_APPLIED_RULES =
            "AAMS Agent info: Security Rules received and applied.";

    public static final String WARN_RELAY_ALREADY_RUNNING = "Relay is already running.";

    public static final String ENCRYPTION_OPERATION_IS_NOT_POSSIBLE =
            "Encryption operation is not possible. (Bad input or parameters)";

    public static final String CUSTOM_TRUST_STORE_NOT_SUPPORTED =
            "AAMS Agent custom trust store is not supported for connections to Web Portal.";

    private Messages()
    {
    }

    /**
     * Throws NullPointerException if portalMode is null, so every builder that uses it needs a
     * mode.
     */
    private static String label(PortalMode portalMode)
    {
        return portalMode.label();
    }

    /**
     * For example, "proxyHost" gives: Startup option "proxyHost" was not provided. This
     * configuration is most likely invalid.
     */
    public static String notSpecifiedOption(String propertyName)
    {
        return "Startup option \"" + propertyName + "\" was not provided. " +
                "This configuration is most likely invalid.";
    }

    public static String newInstanceMessage(PortalMode portalMode)
    {
        return "AAMS Agent info: New Instance detected. Registering with " + label(portalMode) + " ...";
    }

    public static String newInstanceAwaitingRules(PortalMode portalMode)
    {
        return "AAMS Agent info: Instance awaiting configuration update from " + label(portalMode) + ".";
    }

    public static String controllerUnavailableRetry(PortalMode portalMode)
    {
        return "AAMS Agent info: " + label(portalMode) + " is unavailable at present." +
                " Instance will try to reconnect later.";
    }

    /**
     * Uses the property's long name rather than its key.
     */
    public static final String fileLoggerOutputMisconfigured(PropertyValue pathPropertyValue)
    {
        return "There is a problem with the path specified in property \"" + pathPropertyValue.longName() + "\"";
    }

    public static String elasticSearchNotConfigured()
    {
        return LABEL_ELASTICSEARCH + " is not configured.";
    }

    public static final String handshakeExceptionMessage(String portalModeLabel)
    {
        return new StringBuilder()
                .append("AAMS Agent is unable to contact ").append(portalModeLabel).append(".")
                .append(" This might be caused by an old Java version lacking required encryption algorithm.")
                .toString();
    }

    /**
     * Concatenated during class initialization, so AgentProperty.AWS_ACCESS_KEY.key() runs when
     * Messages is first used.
     */
    public static final String AWS_ACCESS_KEY_IS_MANDATORY = "When using Web Portal flag " +
            AgentProperty.AWS_ACCESS_KEY.key() + " is mandatory.";

    public static final String AWS_SECRET_KEY_IS_MANDATORY = "When using Web Portal flag " +
            AgentProperty.AWS_SECRET_KEY.key() + " is mandatory.";

    public static final String UNABLE_TO_SET_CONFIG_FILES_EXCEPTION_MESSAGE =
            "AAMS Agent was unable to correctly set the configuration files.";

    public static final String UNABLE_TO_READ_ARMR_VERSION_INFO =
            "Unable to provide ARMR version information";

    public static final String EVENTS_DELIVERY_TO_PORTAL_FAILED =
            "Security event delivery to Web Portal failed.";

    public static final String FAILED_GET_JVM_ARGUMENTS = "Failed to get JVM arguments";


    /**
     * The product name comes from MessagesWhitelabel, which keeps the branding in one place.
     */
    public static String startingProduct()
    {
        return "Starting " + MessagesWhitelabel.AGENT_NAME;
    }

    public static String jsonDecodingFailed(String details)
    {
        return "JSON decoding failed. " + details;
    }

    /**
     * For example, count 5 and received 3 give "Security event delivery to Elasticsearch failed.
     * Events count=5 Elasticsearch received=3".
     */
    public static String eventsDeliveryFailed(int count, int received)
    {
        return "Security event delivery to " + LABEL_ELASTICSEARCH + " failed. " +
                "Events count=" + count + " " +
                LABEL_ELASTICSEARCH + " received=" + received;
    }

    /**
     * Both the event and the error are wrapped in double quotes; a null argument appears as the
     * text null.
     */
    public static String eventsDeliveryFailed(String event, String error)
    {
        return "Security event delivery to " + LABEL_ELASTICSEARCH + " failed. " +
                "Event: " + "\"" + event + "\"" + " " +
                LABEL_ELASTICSEARCH + " failed with error: " + "\"" + error + "\"";
    }

    public static final String errorPreparingSslSocketFactory(String details)
    {
        return "Error while preparing SSLSocketFactory. " + details;
    }

    public static final String encryptionOperationFailed(String details)
    {
        return "Encryption operation failed. " + details;
    }

    public static String connectionNotConfiguredCorrectly(String connection)
    {
        return "\"" + connection + "\" is not configured correctly." +
                " Connection will not be secure despite having custom trust store defined.";
    }

    public static String warnConsoleLogInitialization(Exception e)
    {
        return "Console log file initialization failed: " + e;
    }

    public static String newInstanceId(String nodeId)
    {
        return "AAMS Agent info: Registration successful. Assigned Instance id: " + nodeId + ".";
    }

    /**
     * When isPortal is true the message ends "Visit Web Portal."; otherwise it ends "Visit Portal
     * at " followed by the URL and " ...", and controllerUrl is not used.
     */
    public static String instanceNeedAcknowledge(boolean isPortal, String controllerUrl)
    {
        return "AAMS Agent info: Instance awaiting authorization. Visit " +
                (isPortal ? LABEL_WEB_PORTAL + "." : (LABEL_PORTAL + " at " + controllerUrl + " ..."));
    }

    /**
     * e.getMessage() may return null, and the message then ends with the text null.
     */
    public static String warnFailedToGetPid(Throwable e, String pid)
    {
        return "Failed to get PID for log file(s), setting it to " + pid + " " + e.getMessage();
    }

    public static String transportDebugSessionStarted(String pid)
    {
        return "New transport debug session started for PID: " + pid;
    }

    public static String eventsConnectivityTestFailed(String details)
    {
        return "Connectivity test failed. " + details;
    }

    public static String invalidCharacterInIndexName(String indexName)
    {
        return "Configured elasticsearch index name '" +
                indexName + "' contains invalid characters";
    }

    public static String selectedControllerApi(String modeLabel, PortalApi controllerApi) {
        return "Configured " + modeLabel + " in " + controllerApi.getLabel();
    }

    public static String unusedProperty(AgentProperty p)
    {
        return "AAMS Agent property '" + p.key() + "' is specified, but not required in this configuration.";
    }

    /**
     * These builders use portalLabel() and not label(), so their wording can differ from the
     * messages built with label().
     */
    public static String registrationWasNotCompletedExceptionMessage(PortalMode portalMode)
    {
        return "AAMS Agent registration was not completed on the " + portalMode.portalLabel();
    }

    public static String invalidCredentialsExceptionMessage(PortalMode portalMode)
    {
        return "Invalid credentials. " + portalMode.portalLabel() +
                " was unable to authorize this Instance";
    }

    public static String controllerUnreachableExceptionMessage(PortalMode portalMode, String httpConnectionUrl)
    {
        return portalMode.portalLabel() + " unreachable at " + httpConnectionUrl;
    }

    /**
     * A variant of FAILED_GET_JVM_ARGUMENTS that appends the exception's message.
     */
    public static String failedToGetVMArguments(final Exception e)
    {
        return "Failed to get JVM arguments: " + e.getMessage();
    }

    public static String invalidAgentPropertiesFile(String path, AgentProperty agentProperty)
    {
        return "AAMS Agent properties file \"" + path + "\" defined by property \"" + agentProperty.key() +
                "\" does not exist or is inaccessible.";
    }

    /**
     * The File's string form, its path, and the throwable's toString() are both included.
     */
    static String failedToLoadTrampolines(final File trampolinesFile, final Throwable e)
    {
        return "Failed to load trampolines from " + trampolinesFile + ": " + e;
    }

    public static String sharedPropertiesLimit(int limit)
    {
        return "Number of instances that share properties file exceeds a limit of " + limit;
    }

    /**
     * Used by Container when opening module packages fails.
     */
    static String failedToInitializeModuleSystem(final Throwable e)
    {
        return "Failed to initialize module system: " + e;
    }

    /**
     * For example, "AES" and "DES" give "Failed to initialize Encryption to use AES, will use DES
     * instead."
     */
    public static String failedToInitializeEncryption(String algorithmName, String usedAlgorithmName) {
        return "Failed to initialize Encryption to use " + algorithmName + ", will use " +
                usedAlgorithmName + " instead.";
    }

}
