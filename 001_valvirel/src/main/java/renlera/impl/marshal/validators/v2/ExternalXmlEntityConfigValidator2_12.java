/*
 * Checks the xxe entry of a marshal block and turns it into an ExternalXmlEntityConfigImpl2_12.
 * The constructor takes the entry's list from the rule map once. validateExternalXmlEntityConfig
 * then walks it, accepting only a URI list of strings and a reference list with the limit and
 * expansion limit. It throws InvalidArmrRuleException on any other shape or key. Limits that are
 * not given fall back to 1000 and 64,000.
 */
package renlera.impl.marshal.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrMarshalConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.marshal.ExternalXmlEntityConfigImpl2_12;
import renlera.java.ArmrPrimitives;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ExternalXmlEntityConfigValidator2_12 implements ExternalXmlEntityConfigValidator {
	static final ArmrInteger DEFAULT_LIMIT = ArmrPrimitives.newArmrInteger(1000);
	static final ArmrInteger DEFAULT_EXPANSION_LIMIT = ArmrPrimitives.newArmrInteger(64_000);

	protected final ArmrList xxeConfigurationList;

	public ExternalXmlEntityConfigValidator2_12(final Map<String, ArmrList> ruleEntries) {
		// Null when the rule map has no xxe entry, which validateExternalXmlEntityConfig returns
		// as no configuration.
		this.xxeConfigurationList = ruleEntries.get(ArmrMarshalConstants.XXE_KEY.toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ExternalXmlEntityConfig validateExternalXmlEntityConfig(
			final ArmrActionType actionType) throws InvalidArmrRuleException {
		if (null == xxeConfigurationList) {
			return null;
		} else if (xxeConfigurationList.size().equals(ArmrPrimitives.newArmrInteger(0))) {
			return new ExternalXmlEntityConfigImpl2_12(ArmrList.EMPTY, actionType, DEFAULT_LIMIT,
					DEFAULT_EXPANSION_LIMIT);
		}

		// Each setting starts at its default and is overwritten by every matching entry, so a key
		// given twice keeps its last value. For example, a reference list holding only a limit of
		// 5 yields limit 5 and expansion limit 64,000.
		ArmrList uris = ArmrList.EMPTY;
		ArmrInteger referenceLimit = DEFAULT_LIMIT;
		ArmrInteger referenceExpansionLimit = DEFAULT_EXPANSION_LIMIT;
		ArmrNamedValue namedValue;
		ArmrObject next;
		ArmrObjectIterator xxeConfigItr = xxeConfigurationList.getObjectIterator();
		while (xxeConfigItr.hasNext() == ArmrBoolean.TRUE) {
			next = xxeConfigItr.next();
			// Every top-level item must be a named value; a bare value anywhere fails the whole
			// entry.
			if (!(next instanceof ArmrNamedValue)) {
				throw new InvalidArmrRuleException(
						"Not the expected named value pairs for the \"xxe\" configuration.");
			}

			namedValue = (ArmrNamedValue) next;
			if (namedValue.getName().equals(ArmrMarshalConstants.URI_KEY)) {
				if (!(namedValue.getArmrObject() instanceof ArmrList)) {
					throw new InvalidArmrRuleException(
							"Not the expected list of string values for \""
									+ ArmrMarshalConstants.URI_KEY + "\" configuration.");
				}

				// The list is kept as given, and the loop below only checks that each item is a
				// string; an empty list is accepted.
				uris = (ArmrList) namedValue.getArmrObject();
				ArmrObjectIterator uriItr = uris.getObjectIterator();
				while (uriItr.hasNext() == ArmrBoolean.TRUE) {
					next = uriItr.next();
					if (!(next instanceof ArmrString)) {
						throw new InvalidArmrRuleException("Not the expected string value for each item in the list for the \""
								+ ArmrMarshalConstants.URI_KEY + "\" configuration.");
					}
				}
			} else if (namedValue.getName().equals(ArmrMarshalConstants.REFERENCE_KEY)) {
				if (!(namedValue.getArmrObject() instanceof ArmrList)) {
					throw new InvalidArmrRuleException(
							"Not the expected list of named value pairs for \""
									+ ArmrMarshalConstants.REFERENCE_KEY + "\" configuration.");
				}

				final ArmrList refConfig = (ArmrList) namedValue.getArmrObject();
				ArmrNamedValue refParam;
				ArmrObjectIterator refItr = refConfig.getObjectIterator();
				while (refItr.hasNext() == ArmrBoolean.TRUE) {
					next = refItr.next();
					if (!(next instanceof ArmrNamedValue)) {
						throw new InvalidArmrRuleException(
								"Not the expected named value pair for \""
										+ ArmrMarshalConstants.REFERENCE_KEY + "\" configuration.");
					}

					refParam = (ArmrNamedValue) next;
					// Names inside the reference list may only be the two limit keys; the error
					// for any other name cites the enclosing key.
					if (refParam.getName().equals(ArmrMarshalConstants.REFERENCE_LIMIT_KEY)) {
						if (!(refParam.getArmrObject() instanceof ArmrInteger)) {
							throw new InvalidArmrRuleException(
									"Not the expected integer value for \""
											+ ArmrMarshalConstants.REFERENCE_LIMIT_KEY + "\" configuration.");
						}
						referenceLimit = (ArmrInteger) refParam.getArmrObject();
					} else if (refParam.getName().equals(ArmrMarshalConstants.REFERENCE_EXPANSION_LIMIT_KEY)) {
						if (!(refParam.getArmrObject() instanceof ArmrInteger)) {
							throw new InvalidArmrRuleException(
									"Not the expected integer value for \""
											+ ArmrMarshalConstants.REFERENCE_EXPANSION_LIMIT_KEY + "\" configuration.");
						}
						referenceExpansionLimit = (ArmrInteger) refParam.getArmrObject();
					} else {
						throw new InvalidArmrRuleException(
								"\"" + refParam.getName() + "\" is not a recognized \""
										+ namedValue.getName() + "\" parameter");
					}
				}
			} else {
				throw new InvalidArmrRuleException(
						"\"" + namedValue.getName() + "\" is not a recognized \""
								+ ArmrMarshalConstants.XXE_KEY + "\" parameter.");
			}
		}

		return new ExternalXmlEntityConfigImpl2_12(uris, actionType, referenceLimit, referenceExpansionLimit);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ArmrConstant> allowedKeys() {
		// Reports xxe as the single rule-map key this validator reads.
		return Collections.singletonList(ArmrMarshalConstants.XXE_KEY);
	}
}
