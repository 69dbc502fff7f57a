/*
 * Starts and stops background watching of files for change listeners.
 */
package valvirel.core.policy.util;

public interface Watcher
{
	void startWatching();

	void stopWatching();
}
