package valvirel.core.recompiler;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;

/**
 * A class file's bytes and what its header says: version, name, superclass and the methods it
 * calls. Bytes that are not a class file have no name.
 */
public final class ClassFileInfo {

    private static final int METHODREF = 10;
    private static final int INTERFACE_METHODREF = 11;

    private final byte[] bytes;
    private final ClassReader reader;
    private Set<String> methodRefs;

    public ClassFileInfo(byte[] bytes) {
        this.bytes = bytes;
        ClassReader parsed = null;
        try {
            if (bytes != null && bytes.length > 10 && (bytes[0] & 0xFF) == 0xCA && (bytes[1] & 0xFF) == 0xFE) {
                parsed = new ClassReader(bytes);
            }
        } catch (RuntimeException invalid) {
            // no name: left as it is
        }
        this.reader = parsed;
    }

    public int getMajorVersion() {
        return reader == null ? 0 : reader.readUnsignedShort(6);
    }

    /** Slash form, or null for bytes that are not a class file. */
    public String getName() {
        return reader == null ? null : reader.getClassName();
    }

    /** Slash form; null for java/lang/Object and for bytes that are not a class file. */
    public String getSuperclass() {
        return reader == null ? null : reader.getSuperName();
    }

    public boolean hasNoName() {
        return getName() == null;
    }

    public byte[] getBytesTrimmed() {
        return bytes;
    }

    public ClassReader getReader() {
        return reader;
    }

    /** True when these bytes define the given class. */
    public boolean isCompatible(Class<?> clazz) {
        return !hasNoName() && getName().equals(clazz.getName().replace('.', '/'));
    }

    /** The methods called, as "owner.name(descriptor)" taken from the constant pool. */
    public synchronized Set<String> getMethodRefs() {
        if (methodRefs == null) {
            final Set<String> refs = new HashSet<>();
            if (reader != null) {
                final char[] buffer = new char[reader.getMaxStringLength()];
                for (int i = 1; i < reader.getItemCount(); i++) {
                    final int offset = reader.getItem(i);
                    if (offset == 0) {
                        continue;
                    }
                    final int tag = reader.readByte(offset - 1);
                    if (tag == METHODREF || tag == INTERFACE_METHODREF) {
                        final int nameAndType = reader.getItem(reader.readUnsignedShort(offset + 2));
                        refs.add(reader.readClass(offset, buffer) + '.' + reader.readUTF8(nameAndType, buffer)
                                + reader.readUTF8(nameAndType + 2, buffer));
                    }
                }
            }
            methodRefs = refs;
        }
        return methodRefs;
    }
}
