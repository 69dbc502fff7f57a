package renlera.api.marshal;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;

/**
 * The "xxe" block of a marshal rule: the allowed external URIs and the entity reference limits.
 */
public interface ExternalXmlEntityConfig {
	String LINE_SEPARATOR = System.getProperty("line.separator");

	ArmrList getUris();

	ArmrInteger getReferenceLimit();

	ArmrInteger getReferenceExpansionLimit();
}
