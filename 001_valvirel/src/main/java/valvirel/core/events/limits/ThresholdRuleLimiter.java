package valvirel.core.events.limits;

import renlera.api.core.ArmrRule;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An ArmrRuleLimiter which counts the event generations of each rule and once
 * this count reaches a threshold, resets the counter, sends a notification and
 * limits each further event generation of that rule until a penalty time has passed.
 */
public final class ThresholdRuleLimiter implements ArmrRuleLimiter {

	private final int maxEvents;
	private final long delayMillis;
	private final LimitReachedCallback callback;
	/**
	 * One counter per rule, created lazily on that rule's first check.
	 */
	private final ConcurrentHashMap<ArmrRule, RuleLimits> ruleLimits = new ConcurrentHashMap<>();

	ThresholdRuleLimiter(int maxEvents, long delayMillis, LimitReachedCallback callback) {
		this.maxEvents = maxEvents;
		this.delayMillis = delayMillis;
		this.callback = callback;
	}

	@Override
	public boolean isAboveLimit(ArmrRule rule) {
		RuleLimits limiter = ruleLimits.get(rule);
		if (limiter == null) {
			// putIfAbsent followed by get makes concurrent first callers share one RuleLimits, so
			// the count is not split.
			ruleLimits.putIfAbsent(rule, new RuleLimits());
			limiter = ruleLimits.get(rule);
		}
		return limiter.isAboveLimit(rule);
	}

	public interface LimitReachedCallback {
		void limitReached(ArmrRule rule, int maxEvents, long delayMillis);
	}

	private class RuleLimits {
		private int counter = 0;
		/**
		 * Starts at Long.MIN_VALUE so the first call is never inside a penalty window.
		 */
		private long limitTimeMillis = Long.MIN_VALUE;

		boolean isAboveLimit(ArmrRule rule) {
			final long now = System.currentTimeMillis();
			synchronized (this) {
				if (now < limitTimeMillis) {
					return true;
				}
				int oldCounter = counter;
				// With maxEvents = 3, calls 1 to 3 return false. Call 4 starts the penalty, resets
				// the counter and returns true.
				if (oldCounter < maxEvents) {
					counter = oldCounter + 1;
					return false;
				}
				limitTimeMillis = now + delayMillis;
				counter = 0;
			}
			// Runs outside the lock, and only for the call that crossed the threshold. Calls made
			// during the penalty return true without a notification.
			callback.limitReached(rule, maxEvents, delayMillis);
			return true;
		}
	}

}
