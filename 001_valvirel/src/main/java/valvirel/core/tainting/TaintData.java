package valvirel.core.tainting;

/**
 * Taint label of one character. Arrays of it are index-aligned with the characters of the
 * tainted value: a null array means the value is untainted, a null entry an untainted character.
 */
public final class TaintData {
}
