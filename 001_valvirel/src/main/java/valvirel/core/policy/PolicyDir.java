package valvirel.core.policy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.policy.util.DirWatcher;

/**
 * The rules folder (option rules.dir): every .armr file in it, and every .armr entry of its .zip
 * files, holds apps.
 */
public class PolicyDir
{
	private final File dir;

	public PolicyDir(final File dir)
	{
		this.dir = dir;
	}

	public File getPolicyDir()
	{
		return dir;
	}

	/** The rule files in name order, so apps load in the same order every time. */
	List<File> getRuleFiles()
	{
		final File[] files = dir.listFiles(DirWatcher.VALID_ARMR_OR_ZIP_FILES_FILTER);
		final List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
		Collections.sort(list);
		return list;
	}
}
