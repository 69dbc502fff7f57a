package renlera.api.core;

/**
 * One named rule of an ARMR app. Events and limits are kept per rule.
 */
public interface ArmrRule {
	String getName();

	ArmrApp getApp();
}
