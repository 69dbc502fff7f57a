/*
 * Chooses the marshal-block validator for an ARMR language version, and returns null when no
 * validator matches that version.
 */
package renlera.impl.factory;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.marshal.validators.v2.ArmrMarshalValidator2_0;
import renlera.impl.marshal.validators.v2.ArmrMarshalValidator2_12;
import renlera.impl.marshal.validators.v2.ArmrMarshalValidator2_3;
import renlera.impl.marshal.validators.v2.ArmrMarshalValidator2_6;
import renlera.java.builder.ArmrMarshalBuilder;

import java.util.Map;

/**
 * This class creates the validators for <code>ArmrMarshalBuilder</code>.
 */
class ArmrMarshalValidatorFactory {
	static Validatable<ArmrMarshalBuilder, InvalidArmrRuleException> createValidator(
			final ArmrVersion version,
			final Map<String, ArmrList> ruleEntries
	) {

		// The checks run in order and the first match wins. Exactly v2_2 uses the 2_0 validator,
		// the v2_3 to v2_5 and v2_6 to v2_11 ranges use the 2_3 and 2_6 validators, and v2_12 or
		// later uses 2_12. Any other version, such as one below v2_2, falls through to null.
		if (version.equals(ArmrVersionImpl.v2_2)) {
			return new ArmrMarshalValidator2_0(ruleEntries);
		} else if (version.isWithinRange(ArmrVersionImpl.v2_3, ArmrVersionImpl.v2_5) == ArmrBoolean.TRUE) {
			return new ArmrMarshalValidator2_3(ruleEntries);
		} else if (version.isWithinRange(ArmrVersionImpl.v2_6, ArmrVersionImpl.v2_11) == ArmrBoolean.TRUE) {
			return new ArmrMarshalValidator2_6(ruleEntries);
		} else if (version.greaterOrEqualThan(ArmrVersionImpl.v2_12) == ArmrBoolean.TRUE) {
			return new ArmrMarshalValidator2_12(ruleEntries);
		} else {
			return null;
		}
	}
}
