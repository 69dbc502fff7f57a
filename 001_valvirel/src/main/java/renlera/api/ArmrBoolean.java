package renlera.api;

/**
 * ARMR truth value; the two constants are compared by identity.
 */
public enum ArmrBoolean implements ArmrObject {
	TRUE, FALSE;

	public static ArmrBoolean valueOf(final boolean value) {
		return value ? TRUE : FALSE;
	}
}
