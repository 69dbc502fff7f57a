/*
 * Adapts a Java iterator so that hasNext returns an ArmrBoolean, which callers compare to
 * ArmrBoolean.TRUE by identity; next behaves as the wrapped iterator does.
 */
package renlera.api.core;

import java.util.Iterator;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;

public final class ArmrObjectIterator {
	private final Iterator<ArmrObject> iterator;

	public ArmrObjectIterator(final Iterator<ArmrObject> iterator) {
		this.iterator = iterator;
	}

	public ArmrBoolean hasNext() {
		return ArmrBoolean.valueOf(iterator.hasNext());
	}

	public ArmrObject next() {
		return iterator.next();
	}
}
