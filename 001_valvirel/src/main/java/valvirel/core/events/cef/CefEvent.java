package valvirel.core.events.cef;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oceanic.ai.CapabilityContainer;
import oceanic.configuration.SimpleAgentIdentity;
import valvirel.core.env.JarManifestHelper;

/**
 * A security event in Common Event Format: the header (vendor, product, version, signature id =
 * event type, name, severity) and the extensions, the system's first (time, host, process, agent),
 * then the user's. The syslog header is sent before the line only to syslog.
 */
public class CefEvent {

	static final String VENDOR = "Oceanic";
	static final String PRODUCT = "Oceanic Agent";
	static final String REDACTED = "[redacted]";

	private static String version;
	private static String deviceHostname;

	private final long time = System.currentTimeMillis();
	private final CefEventType type;
	private final CefSeverity severity;
	private final String name;
	private final Map<String, String> systemExtensions = new LinkedHashMap<>();
	private final Map<String, String> userExtensions = new LinkedHashMap<>();

	protected CefEvent(CefEventType type, CefSeverity severity, String name) {
		this.type = type;
		this.severity = severity;
		this.name = name;
		addSystemExtension(Extensions.EVENT_TRIGGERED_TIME, String.valueOf(time));
		addSystemExtension(Extensions.DEVICE_HOSTNAME, getDeviceHostname());
		addSystemExtension(Extensions.PROCESS_ID, String.valueOf(ProcessHandle.current().pid()));
		Object identity = CapabilityContainer.getCapability("configuration.agentIdentity");
		if (identity instanceof SimpleAgentIdentity && ((SimpleAgentIdentity) identity).getName() != null) {
			addSystemExtension(Extensions.AGENT_NAME, ((SimpleAgentIdentity) identity).getName());
		}
	}

	/**
	 * Reserved keys are set only by the agent, so a user value for one is dropped.
	 */
	public void addUserExtension(String key, String value) {
		if (key != null && !Extensions.RESERVED_EXTENSION_KEYS.contains(key)) {
			userExtensions.put(key, value);
		}
	}

	public void addSystemExtension(String key, String value) {
		systemExtensions.put(key, value);
	}

	public long getTime() {
		return time;
	}

	/**
	 * The header and extension fields by name; with redactPersonalInfo the values of the keys that
	 * can hold personal information are replaced.
	 */
	public Map<String, String> getFields(boolean redactPersonalInfo) {
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("deviceVendor", VENDOR);
		fields.put("deviceProduct", PRODUCT);
		fields.put("deviceVersion", getVersion());
		fields.put("signatureId", type.name());
		fields.put("name", name);
		fields.put("severity", String.valueOf(severity.getCefValue()));
		for (Map<String, String> extensions : List.of(systemExtensions, userExtensions)) {
			for (Map.Entry<String, String> extension : extensions.entrySet()) {
				boolean redact = redactPersonalInfo && Extensions.PII_REDACTION_EXTENSION_KEYS.contains(extension.getKey());
				fields.putIfAbsent(extension.getKey(), redact ? REDACTED : extension.getValue());
			}
		}
		return fields;
	}

	/**
	 * One line: CEF:0|vendor|product|version|signature id|name|severity|key=value key=value ...
	 * with "|" and "\" escaped in the header, "=" and "\" in extension values.
	 */
	public String toCef(boolean redactPersonalInfo) {
		StringBuilder line = new StringBuilder("CEF:0");
		int headerFields = 6;
		for (Map.Entry<String, String> field : getFields(redactPersonalInfo).entrySet()) {
			String value = field.getValue() == null ? "" : field.getValue().replace("\\", "\\\\");
			if (headerFields-- > 0) {
				line.append('|').append(value.replace("|", "\\|"));
			} else {
				line.append(headerFields == -1 ? '|' : ' ').append(field.getKey()).append('=').append(value.replace("=", "\\="));
			}
		}
		return line.toString();
	}

	/**
	 * The RFC 3164 header: "&lt;PRI&gt;MMM dd HH:mm:ss host ", facility user.
	 */
	public String getSyslogHeader() {
		return "<" + (8 + severity.getSyslogSeverity()) + ">" + new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US).format(new Date(time)) + " " + getDeviceHostname() + " ";
	}

	private static synchronized String getVersion() {
		if (version == null) {
			try {
				version = JarManifestHelper.getImplementationVersion();
			} catch (IOException | RuntimeException e) {
				// the version stays unknown
			}
			version = version == null ? "unknown" : version;
		}
		return version;
	}

	private static synchronized String getDeviceHostname() {
		if (deviceHostname == null) {
			try {
				deviceHostname = InetAddress.getLocalHost().getHostName();
			} catch (IOException e) {
				deviceHostname = "localhost";
			}
		}
		return deviceHostname;
	}
}
