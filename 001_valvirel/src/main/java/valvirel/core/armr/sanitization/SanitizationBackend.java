package valvirel.core.armr.sanitization;

import java.util.function.UnaryOperator;

/**
 * Passes text an application reads by lines through the sanitizer of the sanitization rules in
 * force. What the sanitizer returns is what the application sees.
 */
public class SanitizationBackend {

	private final UnaryOperator<String> sanitizer;

	public SanitizationBackend(final UnaryOperator<String> sanitizer) {
		this.sanitizer = sanitizer;
	}

	/**
	 * Null, the end of stream, stays null.
	 */
	public String sanitize(final String text) {
		return text == null ? null : sanitizer.apply(text);
	}
}
