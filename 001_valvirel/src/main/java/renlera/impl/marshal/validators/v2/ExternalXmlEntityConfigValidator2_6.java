/*
 * Reads an xxe entry for versions before 2.12: each item must be a named uri list of strings. The
 * result pairs the URIs with the rule's action and the default limits from
 * ExternalXmlEntityConfigValidator2_12. The entry is looked up once, at construction, in the same
 * map the structure validator checks. A missing entry yields null rather than an empty config.
 */
package renlera.impl.marshal.validators.v2;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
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

/**
 * Before 2.12 an "xxe" block holds only its "uri" list; the reference limits are the defaults.
 */
public class ExternalXmlEntityConfigValidator2_6 implements ExternalXmlEntityConfigValidator {
	private final ArmrList xxeConfigurationList;

	public ExternalXmlEntityConfigValidator2_6(final Map<String, ArmrList> ruleEntries) {
		this.xxeConfigurationList = ruleEntries.get(ArmrMarshalConstants.XXE_KEY.toString());
	}

	@Override
	public ExternalXmlEntityConfig validateExternalXmlEntityConfig(final ArmrActionType actionType)
			throws InvalidArmrRuleException {
		if (xxeConfigurationList == null) {
			return null;
		}
		// Starts empty, so an xxe entry with no items still gives a config with no URIs.
		ArmrList uris = ArmrList.EMPTY;
		final ArmrObjectIterator itr = xxeConfigurationList.getObjectIterator();
		while (itr.hasNext() == ArmrBoolean.TRUE) {
			final ArmrObject next = itr.next();
			// Anything other than uri: [...] is rejected, so limit or reference entries written
			// for 2.12 fail here.
			if (!(next instanceof ArmrNamedValue) || !((ArmrNamedValue) next).getName().equals(ArmrMarshalConstants.URI_KEY)
					|| !(((ArmrNamedValue) next).getArmrObject() instanceof ArmrList)) {
				throw new InvalidArmrRuleException("Only a \"" + ArmrMarshalConstants.URI_KEY
						+ "\" list of strings is allowed in the \"" + ArmrMarshalConstants.XXE_KEY + "\" configuration before ARMR 2.12.");
			}
			// Each uri item replaces the previous one, so when two uri lists are given, only the
			// last is kept.
			uris = (ArmrList) ((ArmrNamedValue) next).getArmrObject();
			final ArmrObjectIterator uriItr = uris.getObjectIterator();
			while (uriItr.hasNext() == ArmrBoolean.TRUE) {
				// Every URI is checked for its type only; e.g. uri: ["a", 5] fails on the 5.
				if (!(uriItr.next() instanceof ArmrString)) {
					throw new InvalidArmrRuleException("Not the expected string value for each item in the list for the \""
							+ ArmrMarshalConstants.URI_KEY + "\" configuration.");
				}
			}
		}
		return new ExternalXmlEntityConfigImpl2_12(uris, actionType, ExternalXmlEntityConfigValidator2_12.DEFAULT_LIMIT,
				ExternalXmlEntityConfigValidator2_12.DEFAULT_EXPANSION_LIMIT);
	}

	@Override
	public List<ArmrConstant> allowedKeys() {
		// Reported to the structure validator so that xxe counts as a known key.
		return Collections.singletonList(ArmrMarshalConstants.XXE_KEY);
	}
}
