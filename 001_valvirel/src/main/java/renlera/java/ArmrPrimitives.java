package renlera.java;

import renlera.api.ArmrInteger;

/**
 * Makes ARMR values from Java ones.
 */
public final class ArmrPrimitives {
	private ArmrPrimitives() {
	}

	public static ArmrInteger newArmrInteger(final int value) {
		return new ArmrInteger(value);
	}
}
