/*
 * Identifies a method or field by name plus descriptor, so overloads stay distinct. Both equality
 * and hashing use both parts, so it can serve as a map key.
 */
package valvirel.core.recompiler;

/**
 * A method or field of a class, by name and descriptor.
 */
public final class MemberInfo {

    private final String name;
    private final String descriptor;

    public MemberInfo(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MemberInfo && name.equals(((MemberInfo) other).name)
                && descriptor.equals(((MemberInfo) other).descriptor);
    }

    @Override
    public int hashCode() {
        // Combines both hashes, so members that are equal by name and descriptor hash alike, as
        // equals requires.
        return name.hashCode() * 31 + descriptor.hashCode();
    }

    @Override
    public String toString() {
        // Prints the name followed directly by the descriptor, as in "run()V".
        return name + descriptor;
    }
}
