/*
 * Lists every setting the agent recognizes, each paired with the bare key that follows a prefix in
 * system properties or a properties file. AgentPropertiesImpl builds lookup names by prefixing
 * key(), so changing a key changes which supplied names match. Lookups are exact string matches,
 * so case matters.
 */
package oceanic.properties;

public enum AgentProperty {
    // properties
    OCEANIC_PROPERTIES("OceanicProperties"),
    /**
     * Fallback properties-file setting, which PropertiesLoader uses only when OCEANIC_PROPERTIES
     * is not set.
     */
    WARATEK_PROPERTIES("WaratekProperties"),
    SHARED_PROPERTIES("SharedProperties"),
    // debugging
    DEBUG_MC("debug.mc"),
    SHOW_START("ShowStart"),
    HIDE_START("HideStart"),
    DEBUG_TRANSPORT_FILE("debug.transport.file"),
    // security
    TRUST_STORE("trustStore"),
    TRUST_STORE_PASSWORD("trustStorePassword"),
    // logging / storage
    RULES_LOCAL("rules.local"),
    RULES_DIR("rules.dir"),
    LOG_FILE("log.file"),
    DEBUG_LOG("debug.log"),
    CONSOLE_LOG("ConsoleLog"),
    PROBE_JAVA_VM("ProbeJavaVM"),

    AGENT_NAME("agent.name"),

    // APIP
    JASYPT_ENCRYPTOR_ALGORITHM("algorithm"),
    APIP_FOLDER("apip.folder"),
    APIP_DISCOVERY_DELAY("apip.discovery.delay"),

    // Portal
    CONTROLLER_PRESENT("ControllerPresent"),
    CONTROLLER_SECURE("ControllerSecure"),
    CONTROLLER_HOST("ControllerHost"),
    CONTROLLER_HOST_ALTERNATIVES("ControllerHostAlternatives"),
    CONTROLLER_PORT("ControllerPort"),
    CONTROLLER_RELAY("ControllerRelay"),
    CONTROLLER_RELAY_PORT("ControllerRelayPort"),
    CONTROLLER_RELAY_JAVA_PATH("ControllerRelayJavaPath"),
    CONTROLLER_SSL_VALIDATION("ControllerSSLCertificateValidation"),
    CONTROLLER_KEY("ControllerKey"),

    // AWS
    AWS_ACCESS_KEY("accessKey"),
    AWS_SECRET_KEY("secretKey"),
    AWS_REGION("region"),

    // Elastic Search
    ELASTICSEARCH_PRESENT("ElasticsearchPresent"),
    ELASTICSEARCH_SECURE("ElasticsearchSecure"),
    ELASTICSEARCH_HOST("ElasticsearchHost"),
    ELASTICSEARCH_PORT("ElasticsearchPort"),
    ELASTICSEARCH_INDEX("ElasticsearchIndex"),
    ELASTICSEARCH_RELAY("ElasticsearchRelay"),
    ELASTICSEARCH_RELAY_PORT("ElasticsearchRelayPort"),
    @Deprecated
    ELASTICSEARCH_KEY("ElasticsearchKey"),
    ELASTICSEARCH_USERNAME("ElasticsearchUsername"),
    ELASTICSEARCH_PASSWORD("ElasticsearchPassword"),

    // post registration values
    NODE_ID("NodeId"),
    NODE_PASSWORD("NodePassword"),
    ORG_ID("OrgId"),

    // node control
    CONTROLLER_UNAVAILABLE_ACTION("ControllerUnavailableAction"),

    CONTROLLER_RELAY_DAEMON("ControllerRelayDaemon"),

    USE_SYSTEM_COMPILER("UseSystemCompiler"),
    USE_JAVA_HTTP_PROXY("UseJavaHttpProxy"),
    USE_SUN_NET_HTTP("UseSunNetHttp"),

    /** Enable sending metrics to the telemetry system */
    TELEMETRY_ENABLED("telemetry.Enabled"),
    /**
     * Telemetry keys mix a dotted segment with capitalised words, and a supplied name must match
     * this case exactly to be recognized.
     */
    TELEMETRY_ENDPOINT("telemetry.Endpoint"),
    TELEMETRY_TRACING_ENABLED("telemetry.TracingEnabled"),
    /**
     * Constants declared after the member list are not enum values, so they are never matched as
     * properties.
     */
    ;

    // other values:
    public static final String APIP_FILENAME = "apip.oceanic.log";
    /** Prefix of instance properties. */
    public static final String INSTANCE_PROPERTIES_PREFIX = "instance";

    private final String key;

    AgentProperty(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
