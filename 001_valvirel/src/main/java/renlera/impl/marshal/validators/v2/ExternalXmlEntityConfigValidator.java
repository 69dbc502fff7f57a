package renlera.impl.marshal.validators.v2;

import java.util.List;

import renlera.api.ArmrConstant;
import renlera.api.core.ArmrActionType;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.core.InvalidArmrRuleException;

/**
 * Reads the "xxe" block of a marshal rule.
 */
public interface ExternalXmlEntityConfigValidator {
	/**
	 * @return the block's config, or null when the rule has none
	 */
	ExternalXmlEntityConfig validateExternalXmlEntityConfig(ArmrActionType actionType) throws InvalidArmrRuleException;

	/**
	 * The rule keys this validator reads.
	 */
	List<ArmrConstant> allowedKeys();
}
