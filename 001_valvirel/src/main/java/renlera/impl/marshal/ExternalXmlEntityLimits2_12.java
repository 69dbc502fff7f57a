/*
 * Holds the two entity reference limits of an xxe block together with the allow flag. Equality and
 * the hash cover all three fields, and append prints the limits back in rule syntax.
 */
package renlera.impl.marshal;

import renlera.api.ArmrInteger;
import renlera.api.constants.ArmrMarshalConstants;
import renlera.impl.utils.ObjectUtils;

/**
 * The entity reference limits of an "xxe" block, and whether the rule allows what stays within them.
 */
public final class ExternalXmlEntityLimits2_12 {
	private final boolean allow;
	private final ArmrInteger referenceLimit;
	private final ArmrInteger referenceExpansionLimit;

	public ExternalXmlEntityLimits2_12(final boolean allow, final ArmrInteger referenceLimit,
			final ArmrInteger referenceExpansionLimit) {
		this.allow = allow;
		this.referenceLimit = referenceLimit;
		this.referenceExpansionLimit = referenceExpansionLimit;
	}

	public ArmrInteger getReferenceLimit() {
		return referenceLimit;
	}

	public ArmrInteger getReferenceExpansionLimit() {
		return referenceExpansionLimit;
	}

	/**
	 * Writes the delimiter first, then reference: [limit: N, expansion: M]; e.g. limits of 10 and
	 * 100 give reference: [limit: 10, expansion: 100]. The allow flag is not printed, although
	 * equals and hashCode use it.
	 */
	public void append(final StringBuilder builder, final String delimiter) {
		builder.append(delimiter).append(ArmrMarshalConstants.REFERENCE_KEY).append(": [")
				.append(ArmrMarshalConstants.REFERENCE_LIMIT_KEY).append(": ").append(referenceLimit).append(", ")
				.append(ArmrMarshalConstants.REFERENCE_EXPANSION_LIMIT_KEY).append(": ").append(referenceExpansionLimit)
				.append(']');
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof ExternalXmlEntityLimits2_12)) {
			return false;
		}
		final ExternalXmlEntityLimits2_12 that = (ExternalXmlEntityLimits2_12) obj;
		return allow == that.allow && ObjectUtils.equals(referenceLimit, that.referenceLimit)
				&& ObjectUtils.equals(referenceExpansionLimit, that.referenceExpansionLimit);
	}

	@Override
	public int hashCode() {
		// allow is boxed so that it can join the other fields in the hash.
		return ObjectUtils.hash(Boolean.valueOf(allow), referenceLimit, referenceExpansionLimit);
	}
}
