package valvirel.core.policy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import renlera.api.core.ArmrApp;
import renlera.api.patch.ArmrPatch;
import valvirel.core.armr.patch.ArmrPatchLinker;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.recompiler.Recompiler;

/**
 * The policy of the running agent: the patch rules of the apps are linked into their methods (the
 * loaded classes concerned are recompiled).
 */
public final class ArmrPolicy implements Policy
{
	private final ArmrPatchLinker linker;
	private final Recompiler recompiler;
	private final ClassInformationService classInformationService;

	/**
	 * @param recompiler null when recompiling is off: patches are then not linked
	 */
	public ArmrPolicy(final ArmrPatchLinker linker, final Recompiler recompiler, final ClassInformationService classInformationService)
	{
		this.linker = linker;
		this.recompiler = recompiler;
		this.classInformationService = classInformationService;
	}

	@Override
	public synchronized boolean applyArmrApps(final Iterable<ArmrApp> armrApps)
	{
		final List<ArmrPatch> patches = new ArrayList<ArmrPatch>();
		for (final ArmrApp app : armrApps)
		{
			patches.addAll(app.getPatches());
			VMLog.info(LogCategory.ARMR, "applying " + app + ": " + app.getPatches().size() + " patches, " + app.getMarshals().size() + " marshal rules");
		}
		final Set<Class> reload = linker.setPatches(patches, classInformationService);
		try
		{
			if (recompiler != null && !reload.isEmpty())
				recompiler.reloadAll(reload);
		}
		finally
		{
			linker.reloaded();
		}
		return true;
	}
}
