package renlera.impl.marshal.validators.v2;

import java.util.Map;

import renlera.api.ArmrList;

/**
 * The marshal block validator for ARMR 2.6 to 2.11, which adds the "xxe" block with its URIs.
 */
public class ArmrMarshalValidator2_6 extends ArmrMarshalValidator2_3 {
	public ArmrMarshalValidator2_6(final Map<String, ArmrList> ruleEntries) {
		super(ruleEntries);
		this.xxeConfigValidator = new ExternalXmlEntityConfigValidator2_6(ruleEntries);
	}
}
