/*
 * Carries one patch as the reader built it: the method location, the code, imports, class-file
 * checksums, linking occurrences, and the owning app. The constructor and getters pass the array
 * and the list through without copying. A change made through a getter is therefore seen by every
 * later reader of the patch.
 */
package renlera.impl.core;

import java.util.List;

import renlera.api.core.ArmrApp;
import renlera.api.patch.ArmrPatch;

/**
 * A patch rule as read from a rules file. Identity is the rule object itself.
 */
public final class ArmrPatchImpl implements ArmrPatch {
	private final String name;
	private final ArmrApp app;
	private final String location;
	private final String code;
	private final String[] imports;
	private final List<String> checksums;
	private final int[] occurrences;

	public ArmrPatchImpl(final String name, final ArmrApp app, final String location, final String code,
			final String[] imports, final List<String> checksums, final int[] occurrences) {
		this.name = name;
		this.app = app;
		this.location = location;
		this.code = code;
		this.imports = imports;
		this.checksums = checksums;
		this.occurrences = occurrences;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ArmrApp getApp() {
		return app;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String[] getImports() {
		return imports;
	}

	@Override
	public List<String> getChecksums() {
		return checksums;
	}

	@Override
	public int[] getOccurrences() {
		return occurrences;
	}

	@Override
	public String toString() {
		// Reads the app's name, so app must be non-null whenever this is called.
		return "patch \"" + name + "\" of app \"" + app.getName() + "\"";
	}
}
