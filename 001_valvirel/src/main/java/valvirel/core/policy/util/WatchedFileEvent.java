/*
 * The three kinds of change one poll can report for a file.
 */
package valvirel.core.policy.util;

public enum WatchedFileEvent
{
	CREATED, MODIFIED, DELETED
}
