/*
 * Represents a language version as major and minor numbers compared numerically, so 2.12 ranks
 * above 2.6 even though it sorts lower as text. isWithinRange and greaterOrEqualThan cast their
 * arguments to this class and defer to compareTo. Passing another ArmrVersion implementation
 * therefore throws ClassCastException.
 */
package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrVersion;

public final class ArmrVersionImpl implements ArmrVersion, Comparable<ArmrVersionImpl> {
	public static final ArmrVersion v2_2 = new ArmrVersionImpl(2, 2);
	public static final ArmrVersion v2_3 = new ArmrVersionImpl(2, 3);
	public static final ArmrVersion v2_5 = new ArmrVersionImpl(2, 5);
	public static final ArmrVersion v2_6 = new ArmrVersionImpl(2, 6);
	public static final ArmrVersion v2_11 = new ArmrVersionImpl(2, 11);
	public static final ArmrVersion v2_12 = new ArmrVersionImpl(2, 12);

	private final int major;
	private final int minor;

	private ArmrVersionImpl(final int major, final int minor) {
		this.major = major;
		this.minor = minor;
	}

	/**
	 * Reads "major.minor", e.g. "2.12"; anything else throws IllegalArgumentException.
	 */
	public static ArmrVersion parse(final String version) {
		// A missing dot gives -1, which makes substring(0, -1) throw, and an extra dot or a
		// non-number makes parseInt throw; each of these becomes the single
		// IllegalArgumentException. E.g. "2.12" splits at index 1 into 2 and 12.
		final int dot = version.indexOf('.');
		try {
			return new ArmrVersionImpl(Integer.parseInt(version.substring(0, dot)),
					Integer.parseInt(version.substring(dot + 1)));
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Invalid ARMR version \"" + version + "\"");
		}
	}

	@Override
	public int compareTo(final ArmrVersionImpl other) {
		// The major number decides first, and minors are compared only when the majors are equal;
		// e.g. 2.11 against 2.12 gives -1.
		return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
	}

	@Override
	public ArmrBoolean isWithinRange(final ArmrVersion lowest, final ArmrVersion highest) {
		return ArmrBoolean.valueOf(compareTo((ArmrVersionImpl) lowest) >= 0 && compareTo((ArmrVersionImpl) highest) <= 0);
	}

	@Override
	public ArmrBoolean greaterOrEqualThan(final ArmrVersion other) {
		return ArmrBoolean.valueOf(compareTo((ArmrVersionImpl) other) >= 0);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ArmrVersionImpl && compareTo((ArmrVersionImpl) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since equal versions share both numbers; e.g. 2.12 hashes to
		// 2012.
		return major * 1000 + minor;
	}

	@Override
	public String toString() {
		return major + "." + minor;
	}
}
