package renlera.api.core;

import renlera.api.ArmrBoolean;

/**
 * The ARMR language version an app is written for, such as 2.12.
 */
public interface ArmrVersion {
	/**
	 * Both bounds are inclusive.
	 */
	ArmrBoolean isWithinRange(ArmrVersion lowest, ArmrVersion highest);

	ArmrBoolean greaterOrEqualThan(ArmrVersion other);
}
