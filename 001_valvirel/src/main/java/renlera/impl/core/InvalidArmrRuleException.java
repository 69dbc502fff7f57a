package renlera.impl.core;

/**
 * A rule whose content does not fit its ARMR version.
 */
public class InvalidArmrRuleException extends Exception {
	public InvalidArmrRuleException(final String message) {
		super(message);
	}
}
