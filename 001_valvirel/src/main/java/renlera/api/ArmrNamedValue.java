/*
 * Pairs a constant name with any ARMR value, as written inside a list in rule text; equality needs
 * both parts to be equal.
 */
package renlera.api;

/**
 * A "name: value" entry of a list.
 */
public final class ArmrNamedValue implements ArmrObject {
	private final ArmrConstant name;
	private final ArmrObject armrObject;

	public ArmrNamedValue(final ArmrConstant name, final ArmrObject armrObject) {
		this.name = name;
		this.armrObject = armrObject;
	}

	public ArmrConstant getName() {
		return name;
	}

	public ArmrObject getArmrObject() {
		return armrObject;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ArmrNamedValue && ((ArmrNamedValue) obj).name.equals(name)
				&& ((ArmrNamedValue) obj).armrObject.equals(armrObject);
	}

	@Override
	public int hashCode() {
		return name.hashCode() * 31 + armrObject.hashCode();
	}

	@Override
	public String toString() {
		// Quotes a string value, matching how strings are written in rule text, e.g. uri: "a"; any
		// other value prints as its own toString.
		return name + ": " + (armrObject instanceof ArmrString ? "\"" + armrObject + "\"" : armrObject);
	}
}
