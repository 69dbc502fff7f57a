/*
 * Holds the text of a quoted string, after the reader has resolved its escapes, and compares by
 * that text alone.
 */
package renlera.api;

public final class ArmrString implements ArmrObject {
	private final String value;

	public ArmrString(final String value) {
		this.value = value;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ArmrString && ((ArmrString) obj).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	/**
	 * The plain text, without quotes.
	 */
	@Override
	public String toString() {
		return value;
	}
}
