package valvirel.core.policy.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;
import java.util.Set;

/**
 * Watches the files of one folder (not its sub-folders) that the filter accepts.
 */
public class DirWatcher extends PollingWatcher
{
	/** Rule files (.armr) and zip files of rule files. */
	public static final FileFilter VALID_ARMR_OR_ZIP_FILES_FILTER = new FileFilter()
	{
		@Override
		public boolean accept(final File file)
		{
			final String name = file.getName().toLowerCase();
			return file.isFile() && (name.endsWith(".armr") || name.endsWith(".zip"));
		}
	};

	private final File dir;
	private final FileFilter filter;

	public DirWatcher(final Set<FileEventListener> listeners, final File dir, final FileFilter filter, final int sleepSec)
	{
		super(listeners, sleepSec);
		this.dir = dir;
		this.filter = filter;
	}

	@Override
	void scan(final Map<File, String> files)
	{
		final File[] found = dir.listFiles(filter);
		if (found != null)
			for (final File file : found)
				files.put(file, stamp(file));
	}
}
