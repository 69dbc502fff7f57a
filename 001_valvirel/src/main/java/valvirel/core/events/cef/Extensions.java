/*
 * Defines the attribute keys and two outcome values of security events as string constants, and
 * tags each key field with an annotation saying whether the key is reserved and whether its value
 * may hold personal information. When the class is initialized, a static block reads these
 * annotations back through reflection and fills two sets: the reserved keys and the keys whose
 * values are subject to personal-information redaction. The constants can be used at any time. The
 * sets are complete once class initialization ends, and the shown code never changes them
 * afterwards.
 */
package valvirel.core.events.cef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.Map;

import valvirel.core.utils.AgentInstantiationError;
import valvirel.core.utils.ReflectionUtils;

/*
 * Attribute keys and values of security events, each as its own constant.
 */
public final class Extensions {

	/**
	 * Nine keys carry reserved = true and so end up in RESERVED_EXTENSION_KEYS: AGENT_NAME,
	 * EVENT_TYPE, RULE_TYPE, SECURITY_FEATURE, APP_VERSION and the four package-private keys near
	 * the end.
	 */
	@ExtensionKey(reserved = true)
	static final String AGENT_NAME = "agentName";

	@ExtensionKey
	public static final String ACTION = "act";

	/**
	 * Only the keys with canContainPersonalInfo = true are placed in PII_REDACTION_EXTENSION_KEYS:
	 * MESSAGE, PAYLOAD, SQL and VALUE.
	 */
	@ExtensionKey(canContainPersonalInfo = true)
	public static final String MESSAGE = "msg";

	@ExtensionKey
	public static final String OUTCOME = "outcome";

	/**
	 * These are marked with ExtensionValue rather than ExtensionKey, so the static block, which
	 * reads only ExtensionKey, never adds SUCCESS or FAILURE to either set.
	 */
	@ExtensionValue
	public static final String SUCCESS = "success";

	@ExtensionValue
	public static final String FAILURE = "failure";
	
	@ExtensionKey(reserved = true)
	public static final String EVENT_TYPE = "eventType";
	
	@ExtensionKey(reserved = true)
	public static final String RULE_TYPE = "ruleType";
	
	@ExtensionKey(reserved = true)
	public static final String SECURITY_FEATURE = "securityFeature";

	@ExtensionKey(canContainPersonalInfo = false)
	public static final String ATTRIBUTE = "attribute";

	@ExtensionKey(canContainPersonalInfo = false)
	public static final String COMMAND_LINE = "commandLine";
	
	@ExtensionKey
	public static final String CLASS_NAME = "className";

	@ExtensionKey
	public static final String DATABASE_VENDOR = "databaseVendor";

	@ExtensionKey
	public static final String HOSTNAME = "hostname";

	@ExtensionKey
	public static final String PATH = "path";

	@ExtensionKey
	public static final String LOCAL_IP_ADDRESS = "localIpAddress";

	@ExtensionKey
	public static final String LOCAL_NAME = "localName";

	@ExtensionKey
	public static final String LOCAL_PORT = "localPort";

	@ExtensionKey
	public static final String REMOTE_IP_ADDRESS = "remoteIpAddress";

	@ExtensionKey
	public static final String REMOTE_PORT = "remotePort";

	@ExtensionKey
	public static final String SUPPORTED_PROTOCOLS = "supportedProtocols";

	@ExtensionKey(canContainPersonalInfo = true)
	public static final String PAYLOAD = "payload";

	@ExtensionKey(canContainPersonalInfo = false)
	public static final String REASON = "reason";

	@ExtensionKey(canContainPersonalInfo = true)
	public static final String SQL = "sql";
	
	@ExtensionKey
	public static final String SQL_TAINT_PATTERN = "sqlTaintPattern";
	
	@ExtensionKey
	public static final String STACKTRACE = "stacktrace";

	@ExtensionKey(canContainPersonalInfo = false)
	public static final String TAINT_DATA_DESCRIPTION = "taintData";

	@ExtensionKey
	public static final String TAINT_SOURCE = "taintSource";

	@ExtensionKey
	public static final String TAINT_PATTERN = "taintPattern";
	
	@ExtensionKey
	public static final String BYTES_LIMIT = "bytesLimit";
	
	@ExtensionKey
	public static final String BYTES_READ = "bytesRead";

	@ExtensionKey
	public static final String LIMIT = "limit";
	
	@ExtensionKey
	public static final String METHOD_NAME = "methodName";
	
	@ExtensionKey(reserved = true)
	static final String EVENT_TRIGGERED_TIME = "rt";

	@ExtensionKey(reserved = true)
	static final String DEVICE_HOSTNAME = "dvchost";

	@ExtensionKey(reserved = true)
	static final String PROCESS_ID = "procid";
	
	@ExtensionKey(reserved = true)
	static final String NODE_ID = "nodeid";
	
	@ExtensionKey
	public static final String VALIDATION_RULE = "validationRule";

	@ExtensionKey(canContainPersonalInfo = true)
	public static final String VALUE = "value";
	
	@ExtensionKey
	public static final String REDIRECT_LOCATION = "redirectLocation";

	@ExtensionKey
	public static final String SERVER_NAME = "serverName";

	@ExtensionKey
	public static final String COMPONENT_TYPE = "componentType";

	@ExtensionKey
	public static final String COMPONENT_NAME = "componentName";

	@ExtensionKey
	public static final String COMPONENT_VALUE = "componentValue";

	@ExtensionKey
	public static final String HTTP_REQUEST_URI = "httpRequestUri";

	@ExtensionKey
	public static final String HTTP_REQUEST_URI_INTERNAL = "internalHttpRequestUri";

	@ExtensionKey
	public static final String HTTP_REQUEST_METHOD = "httpRequestMethod";

	@ExtensionKey
	public static final String HTTP_SESSION_ID = "httpSessionId";

	@ExtensionKey(canContainPersonalInfo = false)
	public static final String HTTP_REMOTE_USER = "httpRemoteUser";

	@ExtensionKey
	public static final String HTTP_COOKIES = "httpCookies";

	@ExtensionKey
	public static final String HTTP_HEADERS_ORIGIN = "httpHeadersOrigin";

	@ExtensionKey
	public static final String HTTP_HEADERS_TARGET = "httpHeadersTarget";

	@ExtensionKey
	public static final String HTTP_HEADER_NAME = "httpHeaderName";
	
	@ExtensionKey
	public static final String HTTP_HEADER_CF_CONNECTING_IP = "cfConnectingIp";

	@ExtensionKey
	public static final String HTTP_HEADER_CF_CONNECTING_IPV6 = "cfConnectingIpv6";

	@ExtensionKey
	public static final String HTTP_HEADER_X_FORWARDED_FOR = "xForwardedFor";

	@ExtensionKey
	public static final String HTTP_HEADER_X_REAL_IP = "xRealIp";
	
	@ExtensionKey(reserved = true)
	public static final String APP_VERSION = "appVersion";
	
	@ExtensionKey
	public static final String ARMR_FILE = "file";

	/**
	 * Throws even when the constructor is invoked through reflection, so no instance can exist and
	 * the class only holds constants and sets.
	 */
	private Extensions() {
		throw new AgentInstantiationError("Class should not be instantiated");
	}

	/**
	 * The static block below fills both sets and must stay after these initializers. Static
	 * initialization runs in textual order, so moving the block above them would call add on null
	 * fields.
	 */
	public static final HashSet<String> RESERVED_EXTENSION_KEYS = new HashSet<>();
	static final HashSet<String> PII_REDACTION_EXTENSION_KEYS = new HashSet<>();
	static {
		// Each entry of the returned map carries its ExtensionKey annotation. The two flag checks
		// below are independent, so a key with both flags set goes into both sets.
		final Map<String, ExtensionKey> allExtensionKeys = ReflectionUtils.getAnnotatedConstantFields(ExtensionKey.class, Extensions.class);
		for (String extensionKey : allExtensionKeys.keySet()) {
			ExtensionKey key = allExtensionKeys.get(extensionKey);
			if (key.reserved()) {
				RESERVED_EXTENSION_KEYS.add(extensionKey);
			}
			if (key.canContainPersonalInfo()) {
				PII_REDACTION_EXTENSION_KEYS.add(extensionKey);
			}
		}
	}

	/**
	 * RUNTIME retention is what lets the reflective lookup see these annotations. With the default
	 * class retention they could not be read at run time.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	@interface ExtensionValue {
		// no params here
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	@interface ExtensionKey {
		boolean reserved() default false;

		boolean canContainPersonalInfo() default false;
	}
}
