/*
 * Receives each change a polling watcher finds, one call per file.
 */
package valvirel.core.policy.util;

import java.io.File;

public interface FileEventListener
{
	void fileChanged(File file, WatchedFileEvent event);
}
