package valvirel.core.deserial;

import valvirel.core.security.xml.XML;

/**
 * Looks at the start of what an application reads from one stream or reader for a serialized
 * payload: a Java serialization stream or an XML document, whose DOCTYPE is then parsed. One
 * instance serves one stream.
 */
public class DeserialBackend {

	public enum Format { UNKNOWN, JAVA_SERIALIZATION, XML }

	/** The serialization stream magic and version, as ISO-8859-1 characters. */
	private static final String JAVA_STREAM_HEADER = "\u00AC\u00ED\u0000\u0005";

	/** Only this much of the start of a stream is kept. */
	private static final int PREFIX_LIMIT = 64 * 1024;

	private final StringBuilder prefix = new StringBuilder();

	/**
	 * A single byte or char as returned by read(); -1 at end of stream is ignored.
	 */
	public synchronized void inspect(final int c) {
		if (c >= 0 && prefix.length() < PREFIX_LIMIT) {
			prefix.append((char) c);
		}
	}

	public synchronized void inspect(final byte[] bytes, final int off, final int count) {
		for (int i = off; i < off + count && prefix.length() < PREFIX_LIMIT; ++i) {
			prefix.append((char) (bytes[i] & 0xFF));
		}
	}

	public synchronized void inspect(final CharSequence chars) {
		prefix.append(chars, 0, Math.min(chars.length(), Math.max(0, PREFIX_LIMIT - prefix.length())));
	}

	public synchronized Format getFormat() {
		if (prefix.indexOf(JAVA_STREAM_HEADER) == 0) {
			return Format.JAVA_SERIALIZATION;
		}
		final String start = prefix.toString().trim();
		return start.startsWith("<?xml") || start.startsWith("<!") ? Format.XML : Format.UNKNOWN;
	}

	/**
	 * The XML read so far, with its DOCTYPE parsed, or null when the data is not XML.
	 */
	public synchronized XML getXML() {
		return getFormat() == Format.XML ? XML.create(prefix.toString()) : null;
	}
}
