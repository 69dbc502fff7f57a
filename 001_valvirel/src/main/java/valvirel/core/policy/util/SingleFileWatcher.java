/*
 * Feeds one file into the polling loop, which reports it created when it appears and deleted when
 * it goes.
 */
package valvirel.core.policy.util;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * Watches one file, which may not exist yet.
 */
public class SingleFileWatcher extends PollingWatcher
{
	private final File file;

	public SingleFileWatcher(final Set<FileEventListener> listeners, final File file, final int sleepSec)
	{
		super(listeners, sleepSec);
		this.file = file;
	}

	@Override
	void scan(final Map<File, String> files)
	{
		// A null path, or a path that is not a file, stays out of the map.
		if (file != null && file.isFile())
			files.put(file, stamp(file));
	}
}
