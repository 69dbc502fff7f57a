package renlera.api;

/**
 * A bare word of the rule language, such as a key name or an action.
 */
public final class ArmrConstant implements ArmrObject {
	private final String name;

	public ArmrConstant(final String name) {
		this.name = name;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ArmrConstant && ((ArmrConstant) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
