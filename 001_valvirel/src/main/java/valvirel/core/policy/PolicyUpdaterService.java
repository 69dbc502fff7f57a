/*
 * Watches a policy file, and optionally a policy directory, and asks a RuleWatcher to refresh its
 * rules whenever a watched file is created, modified or deleted. start builds a SingleFileWatcher
 * for the file and, only when getPolicyDir returns non-null, a DirWatcher limited by
 * DirWatcher.VALID_ARMR_OR_ZIP_FILES_FILTER. It registers this service as the sole listener of
 * each watcher and then starts them all. stop halts and forgets every watcher, so a later start
 * builds fresh ones.
 */
package valvirel.core.policy;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.policy.util.DirWatcher;
import valvirel.core.policy.util.FileEventListener;
import valvirel.core.policy.util.SingleFileWatcher;
import valvirel.core.policy.util.WatchedFileEvent;
import valvirel.core.policy.util.Watcher;

public class PolicyUpdaterService implements FileEventListener
{
	public interface RuleWatcher
	{
		File getPolicyFile();

		PolicyDir getPolicyDir();

		void refreshRules();
	}

	private final RuleWatcher ruleWatcher;
	private final Set<Watcher> watchers = new HashSet<Watcher>();
	private final int defaultSleepTimeSec;

	public PolicyUpdaterService(RuleWatcher ruleWatcher, int defaultSleepTimeSec)
	{
		this.ruleWatcher = ruleWatcher;
		this.defaultSleepTimeSec = defaultSleepTimeSec;
	}

	@Override
	public void fileChanged(File file, WatchedFileEvent event)
	{
		// Any other event kind is ignored, and each of these three triggers a full refresh rather
		// than an update for the one file.
		if (event == WatchedFileEvent.CREATED
				|| event == WatchedFileEvent.MODIFIED
				|| event == WatchedFileEvent.DELETED)
		{
			refreshRulesSilently();
		}
	}

	public void start()
	{
		watchers.add(new SingleFileWatcher(new HashSet<FileEventListener>(Arrays.asList(this)),
				ruleWatcher.getPolicyFile(), defaultSleepTimeSec));

		final PolicyDir policyDir = ruleWatcher.getPolicyDir();
		if (policyDir != null)
		{
			watchers.add(new DirWatcher(new HashSet<FileEventListener>(Arrays.asList(this)),
					policyDir.getPolicyDir(), DirWatcher.VALID_ARMR_OR_ZIP_FILES_FILTER,
					defaultSleepTimeSec));
		}

		for (Watcher watcher : watchers)
		{
			watcher.startWatching();
		}
	}

	void stop()
	{
		cleanUpWatchers();
	}

	private void cleanUpWatchers()
	{
		for (Watcher watcher : watchers)
		{
			watcher.stopWatching();
		}
		// Clearing the set keeps stopped watchers from being stopped again or mixed with the next
		// start's watchers.
		watchers.clear();
	}

	private void refreshRulesSilently()
	{
		ruleWatcher.refreshRules();
	}
}
