package valvirel.core.armr.patch;

/**
 * Selects the patches that apply to a value T of the patched class, such as its checksum.
 */
interface PatchMatcher<T> {
    boolean matches(Patch patch);
}
