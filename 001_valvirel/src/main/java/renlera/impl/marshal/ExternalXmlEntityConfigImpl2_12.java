/*
 * Holds a parsed external XML entity setting: the URI list plus reference limits, with the action
 * type reduced to whether it is ALLOW. Instances are compared and hashed by URIs and limits
 * together, and toString renders them back in a rule-like form.
 */
package renlera.impl.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrMarshalConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.utils.ObjectUtils;
import renlera.java.ArmrPrimitives;

public class ExternalXmlEntityConfigImpl2_12 implements ExternalXmlEntityConfig {
	private final int hashCode;
	private final ArmrList uris;
	private final ExternalXmlEntityLimits2_12 limits;

	public ExternalXmlEntityConfigImpl2_12(final ArmrList uris, final ArmrActionType actionType,
			final ArmrInteger referenceLimit, final ArmrInteger referenceExpansionLimit) {
		this.uris = uris;
		// Only the result of the ALLOW comparison is kept, so a null action or any non-ALLOW
		// action is stored as false.
		this.limits = new ExternalXmlEntityLimits2_12(ArmrActionType.ALLOW.equals(actionType), referenceLimit,
				referenceExpansionLimit);
		// The hash is computed once here, so it matches equals only while the URI list and limits
		// stay unchanged.
		this.hashCode = ObjectUtils.hash(this.uris, this.limits);
	}

	@Override
	public ArmrList getUris() {
		return uris;
	}

	@Override
	public ArmrInteger getReferenceLimit() {
		return limits.getReferenceLimit();
	}

	@Override
	public ArmrInteger getReferenceExpansionLimit() {
		return limits.getReferenceExpansionLimit();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(ArmrMarshalConstants.XXE_KEY.toString()).append("(");
		String delimiter = "";
		// An empty URI list is left out and the delimiter stays empty, so the limits follow the
		// opening parenthesis directly. Otherwise the limits go after a comma on a new,
		// tab-indented line.
		if(uris.size().isGreaterThan(ArmrPrimitives.newArmrInteger(0)) == ArmrBoolean.TRUE) {
			builder.append(ArmrMarshalConstants.URI_KEY).append(": ").append(uris);
			delimiter = ',' + LINE_SEPARATOR + "\t\t";
		}
		limits.append(builder, delimiter);
		builder.append(")").append(LINE_SEPARATOR);
		return builder.toString();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof ExternalXmlEntityConfigImpl2_12)) {
			return false;
		}

		final ExternalXmlEntityConfigImpl2_12 that = (ExternalXmlEntityConfigImpl2_12) obj;
		return ObjectUtils.equals(this.uris, that.uris) && ObjectUtils.equals(this.limits, that.limits);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}
}
