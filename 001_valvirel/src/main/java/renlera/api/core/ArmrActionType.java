package renlera.api.core;

/**
 * What a rule does when it matches: let the operation through, only report it, or stop it.
 */
public enum ArmrActionType {
	ALLOW, DETECT, PROTECT
}
