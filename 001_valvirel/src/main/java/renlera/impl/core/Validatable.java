package renlera.impl.core;

/**
 * Checks a rule's entries and returns what they build.
 */
public interface Validatable<T, E extends Exception> {
	T validate() throws E;
}
