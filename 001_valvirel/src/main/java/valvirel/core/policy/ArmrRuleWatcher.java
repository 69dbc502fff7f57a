package valvirel.core.policy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oceanic.ai.CapabilityContainer;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import renlera.api.core.ArmrApp;
import renlera.impl.factory.ArmrAppFactory;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Reads the apps of the rules file and of the rules folder and applies them to the policy, at the
 * start, when a watcher sees a change and when the container has downloaded a new rules file. A
 * bad file is reported with its path and left out; the other files still apply.
 */
public final class ArmrRuleWatcher implements PolicyUpdaterService.RuleWatcher
{
	private final File policyFile;
	private final PolicyDir policyDir;
	private final Policy policy;

	public ArmrRuleWatcher(final File policyFile, final PolicyDir policyDir, final Policy policy)
	{
		this.policyFile = policyFile;
		this.policyDir = policyDir;
		this.policy = policy;
	}

	/**
	 * The start of the rules: the rules file (option rules.local, by default rules.armr in the agent
	 * home) and the rules folder (rules.dir) are applied to the policy and watched.
	 */
	public static PolicyUpdaterService start(final AgentOptions options, final File oceanicHome, final Policy policy)
	{
		final String file = options.get(UserOptionsAgentConfig.RULES_LOCAL).getValue();
		final String dir = options.get(UserOptionsAgentConfig.RULES_DIR).getValue();
		return new ArmrRuleWatcher(file.isEmpty() ? new File(oceanicHome, "rules.armr") : new File(file),
				dir.isEmpty() ? null : new PolicyDir(new File(dir)), policy)
				.start(options.get(UserOptionsAgentConfig.RULES_POLL_SECONDS).getValue());
	}

	/**
	 * Applies the rules now, then keeps them up to date: returns the started updater service.
	 */
	public PolicyUpdaterService start(final int sleepSec)
	{
		refreshRules();
		final Object notifier = CapabilityContainer.getCapability("configuration.ruleFile");
		if (notifier instanceof RuleConfigurationChangeNotifier)
			((RuleConfigurationChangeNotifier) notifier).addListener(new Runnable()
			{
				@Override
				public void run()
				{
					refreshRules();
				}
			});
		final PolicyUpdaterService service = new PolicyUpdaterService(this, sleepSec);
		service.start();
		return service;
	}

	@Override
	public File getPolicyFile()
	{
		return policyFile;
	}

	@Override
	public PolicyDir getPolicyDir()
	{
		return policyDir;
	}

	@Override
	public synchronized void refreshRules()
	{
		final List<ArmrApp> apps = new ArrayList<ArmrApp>();
		if (policyFile.isFile())
			read(apps, policyFile);
		if (policyDir != null)
			for (final File file : policyDir.getRuleFiles())
				read(apps, file);
		VMLog.info(LogCategory.ARMR, "read " + apps.size() + " ARMR apps");
		try
		{
			policy.applyArmrApps(apps);
		}
		catch (final RuntimeException | LinkageError e)
		{
			// e.g. no Java compiler for the patches: the application goes on without the rules
			VMLog.error(LogCategory.ARMR, e);
			ConsoleLogger.getInstance().severe("ARMR rules could not be applied: " + e);
		}
	}

	private static void read(final List<ArmrApp> apps, final File file)
	{
		try
		{
			if (!file.getName().toLowerCase().endsWith(".zip"))
			{
				apps.addAll(ArmrAppFactory.readApps(file));
				return;
			}
			try (ZipFile zip = new ZipFile(file))
			{
				for (final Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
				{
					final ZipEntry entry = entries.nextElement();
					if (entry.getName().endsWith(".armr"))
						try (InputStream in = zip.getInputStream(entry))
						{
							apps.addAll(ArmrAppFactory.readApps(new String(in.readAllBytes(), StandardCharsets.UTF_8),
									file.getPath() + "!/" + entry.getName()));
						}
				}
			}
		}
		catch (final InvalidArmrSyntaxError e)
		{
			ConsoleLogger.getInstance().severe("Invalid ARMR syntax in " + e.getFilePath() + ", " + e.getMessage());
		}
		catch (final InvalidArmrAppException e)
		{
			ConsoleLogger.getInstance().severe("Invalid ARMR app in " + e.getFilePath() + ": " + e.getMessage());
		}
		catch (final IOException e)
		{
			ConsoleLogger.getInstance().severe("Cannot read ARMR rules " + file + ": " + e);
		}
	}
}
