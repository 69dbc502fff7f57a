/*
 * Builds one marshal rule's result in one shared builder. It runs the structure check and, where a
 * subclass has set xxeConfigValidator, the xxe check. The structure check must come first, because
 * the xxe validator receives the action type that the structure check has just set.
 */
package renlera.impl.marshal.validators.v2;

import java.util.Collections;
import java.util.Map;

import renlera.api.ArmrList;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.java.builder.ArmrMarshalBuilder;

/**
 * The marshal block validator for ARMR 2.0 to 2.2: an action and no "xxe" block.
 */
public class ArmrMarshalValidator2_0 implements Validatable<ArmrMarshalBuilder, InvalidArmrRuleException> {
	protected final ArmrMarshalBuilder builder = new ArmrMarshalBuilder();
	/**
	 * Null until a version reads "xxe" blocks.
	 */
	protected ExternalXmlEntityConfigValidator xxeConfigValidator;
	protected ArmrMarshalStructureValidator2_0 structureValidator;

	public ArmrMarshalValidator2_0(final Map<String, ArmrList> ruleEntries) {
		this.structureValidator = new ArmrMarshalStructureValidator2_0(ruleEntries, builder);
	}

	@Override
	public ArmrMarshalBuilder validate() throws InvalidArmrRuleException {
		// Without an xxe validator no extra keys are allowed, so an xxe entry fails the structure
		// check here.
		structureValidator.validate(xxeConfigValidator == null ? Collections.emptyList() : xxeConfigValidator.allowedKeys());
		if (xxeConfigValidator != null) {
			// Sets null when the rule has no xxe entry.
			builder.setExternalXmlEntityConfig(xxeConfigValidator.validateExternalXmlEntityConfig(builder.getActionType()));
		}
		return builder;
	}
}
