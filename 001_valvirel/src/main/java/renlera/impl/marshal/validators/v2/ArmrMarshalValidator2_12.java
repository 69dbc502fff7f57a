package renlera.impl.marshal.validators.v2;

import renlera.api.ArmrList;

import java.util.Map;

/**
 * This class implements the marshal block validator for the v2.12 armr language.
 */
public class ArmrMarshalValidator2_12 extends ArmrMarshalValidator2_6 {
	public ArmrMarshalValidator2_12(final Map<String, ArmrList> ruleEntries) {
		super(ruleEntries);

		// This replaces the XXE and structure validators set by the 2.6 constructor. builder is
		// the field initialised by the superclass.
		this.xxeConfigValidator = new ExternalXmlEntityConfigValidator2_12(ruleEntries);
		this.structureValidator = new ArmrMarshalStructureValidator2_12(ruleEntries, builder);
	}
}
