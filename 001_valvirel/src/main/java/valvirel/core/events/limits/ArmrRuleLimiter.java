package valvirel.core.events.limits;

import renlera.api.core.ArmrRule;

/**
 * Decides whether an event of a rule is held back because the rule raised too many.
 */
public interface ArmrRuleLimiter {

	boolean isAboveLimit(ArmrRule rule);

	/**
	 * A limiter that lets maxEvents events of each rule through, then holds back its events for
	 * delayMillis, telling the callback once each time the limit is reached.
	 */
	static ArmrRuleLimiter threshold(int maxEvents, long delayMillis, ThresholdRuleLimiter.LimitReachedCallback callback) {
		return new ThresholdRuleLimiter(maxEvents, delayMillis, callback);
	}
}
