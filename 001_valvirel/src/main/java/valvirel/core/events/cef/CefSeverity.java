package valvirel.core.events.cef;

/**
 * The severity of a security event, with its CEF value (0-10) and its syslog severity.
 */
public enum CefSeverity {
	LOW(3, 5), MEDIUM(6, 4), HIGH(8, 3), VERY_HIGH(10, 2);

	private final int cefValue;
	private final int syslogSeverity;

	CefSeverity(int cefValue, int syslogSeverity) {
		this.cefValue = cefValue;
		this.syslogSeverity = syslogSeverity;
	}

	public int getCefValue() {
		return cefValue;
	}

	int getSyslogSeverity() {
		return syslogSeverity;
	}

	/**
	 * Maps a CEF number: 0-3 LOW, 4-6 MEDIUM, 7-8 HIGH, 9 and above VERY_HIGH.
	 */
	public static CefSeverity fromInt(int severity) {
		return severity <= 3 ? LOW : severity <= 6 ? MEDIUM : severity <= 8 ? HIGH : VERY_HIGH;
	}

	/**
	 * Maps a name such as "High" or "very-high", or a CEF number; anything else is LOW.
	 */
	public static CefSeverity fromString(String severity) {
		if (severity == null) {
			return LOW;
		}
		String name = severity.trim().replace('-', '_').replace(' ', '_');
		for (CefSeverity value : values()) {
			if (value.name().equalsIgnoreCase(name)) {
				return value;
			}
		}
		try {
			return fromInt(Integer.parseInt(name));
		} catch (NumberFormatException e) {
			return LOW;
		}
	}
}
