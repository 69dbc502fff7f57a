package renlera.api.core;

import java.util.List;

import renlera.api.ArmrString;
import renlera.api.patch.ArmrPatch;
import renlera.java.builder.ArmrMarshalBuilder;

/**
 * An ARMR app as read from a rules file: its name, language version and rules.
 */
public interface ArmrApp {
	String getName();

	ArmrVersion getVersion();

	ArmrString getFilePath();

	List<ArmrPatch> getPatches();

	List<ArmrMarshalBuilder> getMarshals();
}
