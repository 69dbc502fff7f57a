package valvirel.core.policy.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import valvirel.core.logging.ConsoleLogger;

/**
 * Polls on a daemon thread every sleepSec seconds and tells the listeners what changed between two
 * polls. A file counts as modified when its time stamp or its length changed.
 */
abstract class PollingWatcher implements Watcher, Runnable
{
	private final Set<FileEventListener> listeners;
	private final int sleepSec;
	private volatile Thread thread;

	PollingWatcher(final Set<FileEventListener> listeners, final int sleepSec)
	{
		this.listeners = listeners;
		this.sleepSec = Math.max(1, sleepSec);
	}

	/** Fills the map with the watched files that exist now, each with its stamp. */
	abstract void scan(Map<File, String> files);

	static String stamp(final File file)
	{
		return file.lastModified() + "/" + file.length();
	}

	@Override
	public synchronized void startWatching()
	{
		if (thread == null)
		{
			thread = new Thread(this, "Rules watcher " + getClass().getSimpleName());
			thread.setDaemon(true);
			thread.start();
		}
	}

	@Override
	public synchronized void stopWatching()
	{
		final Thread running = thread;
		thread = null;
		if (running != null)
			running.interrupt();
	}

	@Override
	public void run()
	{
		Map<File, String> before = new HashMap<File, String>();
		scan(before);
		while (thread == Thread.currentThread())
		{
			try
			{
				Thread.sleep(sleepSec * 1000L);
			}
			catch (final InterruptedException e)
			{
				return;
			}
			final Map<File, String> now = new HashMap<File, String>();
			scan(now);
			for (final Map.Entry<File, String> entry : now.entrySet())
			{
				final String old = before.get(entry.getKey());
				if (old == null)
					fire(entry.getKey(), WatchedFileEvent.CREATED);
				else if (!old.equals(entry.getValue()))
					fire(entry.getKey(), WatchedFileEvent.MODIFIED);
			}
			for (final File gone : before.keySet())
			{
				if (!now.containsKey(gone))
					fire(gone, WatchedFileEvent.DELETED);
			}
			before = now;
		}
	}

	private void fire(final File file, final WatchedFileEvent event)
	{
		for (final FileEventListener listener : listeners)
		{
			try
			{
				listener.fileChanged(file, event);
			}
			catch (final RuntimeException e)
			{
				// a failed refresh must not end the watching
				ConsoleLogger.getInstance().warning("Handling the change of " + file + " failed: " + e);
			}
		}
	}
}
