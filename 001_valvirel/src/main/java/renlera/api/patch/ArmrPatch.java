package renlera.api.patch;

import java.util.List;

import renlera.api.core.ArmrRule;

/**
 * A patch rule: Java code run at the entry of the method named by its location.
 */
public interface ArmrPatch extends ArmrRule {
	/**
	 * The patched method in JVM internal notation, e.g. "a/b/C.m(Ljava/lang/String;)V".
	 */
	String getLocation();

	String getCode();

	String[] getImports();

	/**
	 * CRC32 values (hex) of the class files the patch may link into; empty links into any.
	 */
	List<String> getChecksums();

	/**
	 * The 1-based counts of linking (one per class loader that defines the patched class) at which
	 * the patch links; empty links every time.
	 */
	int[] getOccurrences();
}
