/*
 * Holds an app's name, language version, file path, and the patch and marshal rules. The reader
 * adds rules through the live lists returned by getPatches and getMarshals. A concurrent map
 * stores values by name for anyone who holds the app.
 */
package renlera.impl.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrVersion;
import renlera.api.patch.ArmrPatch;
import renlera.java.builder.ArmrMarshalBuilder;

/**
 * An app read from a rules file. Its patches share values through saveValue and restoreValue.
 */
public final class ArmrAppImpl implements ArmrApp {
	/**
	 * Stands in for a saved null, because ConcurrentHashMap rejects null values; restoreValue
	 * turns it back into null.
	 */
	private static final Object NULL = new Object();

	private final String name;
	private final ArmrVersion version;
	private final ArmrString filePath;
	/**
	 * Returned without copying, because the factory fills these lists after construction through
	 * the getters.
	 */
	private final List<ArmrPatch> patches = new ArrayList<>();
	private final List<ArmrMarshalBuilder> marshals = new ArrayList<>();
	private final Map<String, Object> values = new ConcurrentHashMap<>();

	public ArmrAppImpl(final String name, final ArmrVersion version, final ArmrString filePath) {
		this.name = name;
		this.version = version;
		this.filePath = filePath;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ArmrVersion getVersion() {
		return version;
	}

	@Override
	public ArmrString getFilePath() {
		return filePath;
	}

	@Override
	public List<ArmrPatch> getPatches() {
		return patches;
	}

	@Override
	public List<ArmrMarshalBuilder> getMarshals() {
		return marshals;
	}

	public void saveValue(final String name, final Object value) {
		values.put(name, value == null ? NULL : value);
	}

	public Object restoreValue(final String name) {
		final Object value = values.get(name);
		// A name that was never saved also yields null, so callers cannot tell it apart from a
		// saved null.
		return value == NULL ? null : value;
	}

	@Override
	public String toString() {
		return "app \"" + name + "\" (ARMR " + version + ", " + filePath + ")";
	}
}
