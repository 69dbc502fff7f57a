/*
 * Constants for the keys a marshal rule may use: action and xxe at the top level, uri inside xxe,
 * and reference with its limit and expansion entries.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;

/**
 * Key names of a marshal rule.
 */
public final class ArmrMarshalConstants {
	public static final ArmrConstant ACTION_KEY = new ArmrConstant("action");
	public static final ArmrConstant XXE_KEY = new ArmrConstant("xxe");
	public static final ArmrConstant URI_KEY = new ArmrConstant("uri");
	public static final ArmrConstant REFERENCE_KEY = new ArmrConstant("reference");
	public static final ArmrConstant REFERENCE_LIMIT_KEY = new ArmrConstant("limit");
	public static final ArmrConstant REFERENCE_EXPANSION_LIMIT_KEY = new ArmrConstant("expansion");

	private ArmrMarshalConstants() {
	}
}
