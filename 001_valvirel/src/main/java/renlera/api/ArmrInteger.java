/*
 * Wraps a Java int as an ARMR value with value equality, so two instances holding 7 are equal and
 * hash alike; isGreaterThan answers with an ArmrBoolean, not a boolean.
 */
package renlera.api;

public final class ArmrInteger implements ArmrObject {
	private final int value;

	public ArmrInteger(final int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	public ArmrBoolean isGreaterThan(final ArmrInteger other) {
		return ArmrBoolean.valueOf(value > other.value);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ArmrInteger && ((ArmrInteger) obj).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
