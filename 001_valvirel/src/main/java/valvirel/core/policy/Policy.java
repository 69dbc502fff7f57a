/*
 * Contract for applying a sequence of ArmrApp values, returning a boolean.
 */
package valvirel.core.policy;

import renlera.api.core.ArmrApp;

public interface Policy
{
	boolean applyArmrApps(Iterable<ArmrApp> armrApps);
}
