/*
 * Holds ARMR values in a fixed order behind an unmodifiable copy, so later changes to the list
 * passed in do not reach it. Equality and hash follow the items in order. Size and iteration are
 * exposed as ARMR values, and toString renders the list in rule syntax.
 */
package renlera.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import renlera.api.core.ArmrObjectIterator;

/**
 * An immutable list of ARMR values.
 */
public final class ArmrList implements ArmrObject {
	public static final ArmrList EMPTY = new ArmrList(Collections.<ArmrObject>emptyList());

	private final List<ArmrObject> items;

	public ArmrList(final List<? extends ArmrObject> items) {
		this.items = Collections.unmodifiableList(new ArrayList<ArmrObject>(items));
	}

	public ArmrInteger size() {
		return new ArmrInteger(items.size());
	}

	public ArmrObjectIterator getObjectIterator() {
		return new ArmrObjectIterator(items.iterator());
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ArmrList && ((ArmrList) obj).items.equals(items);
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder("[");
		for (int i = 0; i < items.size(); i++) {
			final ArmrObject item = items.get(i);
			// String items are wrapped in double quotes because ArmrString.toString gives the bare
			// text; e.g. a string a and the integer 3 print as ["a", 3].
			builder.append(i == 0 ? "" : ", ").append(item instanceof ArmrString ? "\"" + item + "\"" : item);
		}
		return builder.append(']').toString();
	}
}
