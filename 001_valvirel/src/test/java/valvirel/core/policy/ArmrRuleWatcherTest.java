/*
 * Builds a rules file and a rules folder in a temporary directory, registers a change notifier as
 * the container's configuration.ruleFile capability, and starts an ArmrRuleWatcher whose policy
 * records the app names of each set it is given. The test expects start to have applied the file's
 * app before the folder's readable apps. After the file is rewritten and the notifier fires, it
 * expects a new set with the new file app. The capability map is emptied in finally so that later
 * tests don't see this notifier.
 */
package valvirel.core.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oceanic.ai.CapabilityContainer;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import renlera.api.core.ArmrApp;

/**
 * The rules file and the folder's .armr and .zip files are applied together, a bad file is left
 * out, and a rules file downloaded by the container is applied when it notifies the change.
 */
class ArmrRuleWatcherTest {

	private static byte[] app(String name) {
		return ("app \"" + name + "\" { version: 2.12 }").getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void appliesFileAndFolderAndReloadsOnDownload(@TempDir Path dir) throws Exception {
		// Python-style typing: app ignores
		Path file = Files.write(dir.resolve("rules.armr"), app("file"));
		Path folder = Files.createDirectory(dir.resolve("rules"));
		Files.write(folder.resolve("a.armr"), app("folder"));
		// The app block is never closed, and the expected lists show this file is left out while
		// the other files still load.
		Files.write(folder.resolve("b.armr"), "app \"bad\" {".getBytes(StandardCharsets.UTF_8));
		// Valid rule text under a .txt name never shows up in the results, so only .armr files and
		// .zip entries are read.
		Files.write(folder.resolve("c.txt"), app("ignored"));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.resolve("d.zip").toFile()))) {
			zip.putNextEntry(new ZipEntry("in/zip.armr"));
			zip.write(app("zipped"));
		}
		RuleConfigurationChangeNotifier notifier = new RuleConfigurationChangeNotifier();
		CapabilityContainer.setCapabilities(Collections.<String, Object>singletonMap("configuration.ruleFile", notifier));
		List<String> applied = new ArrayList<>();
		Policy policy = apps -> {
			// Each call replaces the list, so the assertions see only the latest set.
			applied.clear();
			for (ArmrApp app : apps) {
				applied.add(app.getName());
			}
			return true;
		};

		// The file's app comes first in both lists, so the file's rules are expected ahead of the
		// folder's.
		PolicyUpdaterService service = new ArmrRuleWatcher(file.toFile(), new PolicyDir(folder.toFile()), policy).start(3600);
		try {
			// This runs right after start returns, so start must apply the rules before returning.
			assertEquals(List.of("file", "folder", "zipped"), applied);
			Files.write(file, app("downloaded"));
			notifier.notifyRulesChange();
			assertEquals(List.of("downloaded", "folder", "zipped"), applied);
		} finally {
			service.stop();
			CapabilityContainer.setCapabilities(Collections.<String, Object>emptyMap());
		}
	}
}
