package valvirel.core.sql;

/**
 * Tells whether a character belongs to a set, such as the digits of a numeric literal.
 */
interface CharChecker {
	boolean matches(char c);
}
