/*
 * Checks a marshal rule's top-level keys against the allowed list, then reads its single action
 * into the shared builder. The version validator supplies the entry map, the builder and the keys
 * of its other validators. A key therefore passes only if some validator of that version reads it,
 * and subclasses can widen allowedKeys.
 */
package renlera.impl.marshal.validators.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrMarshalConstants;
import renlera.api.core.ArmrActionType;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.java.builder.ArmrMarshalBuilder;

/**
 * Checks that a marshal rule has only known keys and one valid "action", and sets the action.
 */
public class ArmrMarshalStructureValidator2_0 {
	protected final Map<String, ArmrList> ruleEntries;
	protected final ArmrMarshalBuilder builder;

	public ArmrMarshalStructureValidator2_0(final Map<String, ArmrList> ruleEntries, final ArmrMarshalBuilder builder) {
		this.ruleEntries = ruleEntries;
		this.builder = builder;
	}

	protected List<ArmrConstant> allowedKeys() {
		// Returns a new mutable list on every call, because validate appends the extra keys to it.
		final List<ArmrConstant> keys = new ArrayList<>();
		keys.add(ArmrMarshalConstants.ACTION_KEY);
		return keys;
	}

	/**
	 * @param extraKeys the keys of the version's other validators, e.g. "xxe"
	 */
	public void validate(final List<ArmrConstant> extraKeys) throws InvalidArmrRuleException {
		final List<ArmrConstant> keys = allowedKeys();
		keys.addAll(extraKeys);
		for (final String key : ruleEntries.keySet()) {
			// Keys arrive as Strings and are wrapped so that ArmrConstant.equals compares names;
			// e.g. xxe in a 2.3 app is rejected, because no extra keys are passed there.
			if (!keys.contains(new ArmrConstant(key))) {
				throw new InvalidArmrRuleException("\"" + key + "\" is not a recognized marshal parameter; allowed: " + keys);
			}
		}
		final ArmrList action = ruleEntries.get(ArmrMarshalConstants.ACTION_KEY.toString());
		// The size is compared through ArmrInteger.equals, so action: [protect, detect] with size
		// 2 fails just as a missing action does.
		if (action == null || !action.size().equals(new ArmrInteger(1))) {
			throw new InvalidArmrRuleException("A marshal rule needs one \"" + ArmrMarshalConstants.ACTION_KEY + "\" of "
					+ Arrays.toString(ArmrActionType.values()).toLowerCase() + ".");
		}
		final ArmrObject value = action.getObjectIterator().next();
		for (final ArmrActionType type : ArmrActionType.values()) {
			// Matching ignores case, so Protect and PROTECT both select PROTECT; a quoted
			// "protect" is an ArmrString and never matches.
			if (value instanceof ArmrConstant && type.name().equalsIgnoreCase(value.toString())) {
				builder.setActionType(type);
				// Returns on the first match, so leaving the loop means no action type fits.
				return;
			}
		}
		throw new InvalidArmrRuleException("\"" + value + "\" is not a recognized \"" + ArmrMarshalConstants.ACTION_KEY + "\".");
	}
}
