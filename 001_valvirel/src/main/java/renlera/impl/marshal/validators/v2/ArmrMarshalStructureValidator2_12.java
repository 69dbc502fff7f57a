package renlera.impl.marshal.validators.v2;

import java.util.Map;

import renlera.api.ArmrList;
import renlera.java.builder.ArmrMarshalBuilder;

/**
 * The marshal structure of ARMR 2.12, which keeps the keys of the earlier versions.
 */
public class ArmrMarshalStructureValidator2_12 extends ArmrMarshalStructureValidator2_0 {
	public ArmrMarshalStructureValidator2_12(final Map<String, ArmrList> ruleEntries, final ArmrMarshalBuilder builder) {
		super(ruleEntries, builder);
	}
}
