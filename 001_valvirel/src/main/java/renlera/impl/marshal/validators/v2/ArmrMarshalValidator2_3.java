package renlera.impl.marshal.validators.v2;

import java.util.Map;

import renlera.api.ArmrList;

/**
 * The marshal block validator for ARMR 2.3 to 2.5, which read marshal blocks as 2.0 does.
 */
public class ArmrMarshalValidator2_3 extends ArmrMarshalValidator2_0 {
	public ArmrMarshalValidator2_3(final Map<String, ArmrList> ruleEntries) {
		super(ruleEntries);
	}
}
