package valvirel.core.events.cef;

/**
 * The kind of a security event: its CEF signature id. Rule code may raise events of any name; a
 * name that is not one of these kinds is a CUSTOM event.
 */
public enum CefEventType {
	LINK_RULE, EXECUTE_RULE, UNLINK_RULE, CUSTOM;

	/**
	 * Matches the name, ignoring case and "-", "_" or " " between words, e.g.
	 * "link rule", "Link-Rule" and "LINK_RULE" all give LINK_RULE.
	 */
	public static CefEventType fromString(String eventName) {
		String name = eventName == null ? "" : eventName.trim().replace('-', '_').replace(' ', '_');
		for (CefEventType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return CUSTOM;
	}
}
