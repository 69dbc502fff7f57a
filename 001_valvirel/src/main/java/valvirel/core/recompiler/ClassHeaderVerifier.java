package valvirel.core.recompiler;

import java.util.Arrays;

import org.objectweb.asm.ClassReader;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Checks that a recompiled class keeps its header (name, superclass, interfaces, access), which
 * the JVM requires of a redefinition, and logs the recompilation of the classes named in the
 * verbose-loading option.
 */
public class ClassHeaderVerifier {

    private final String[] verboseLoadingClassNames;

    ClassHeaderVerifier(String[] verboseLoadingClassNames) {
        this.verboseLoadingClassNames = verboseLoadingClassNames;
    }

    public static ClassHeaderVerifier make(FixedOptionValue<String[]> verboseLoadingClassNames) {
        return new ClassHeaderVerifier(verboseLoadingClassNames == null ? new String[0] : verboseLoadingClassNames.getValue());
    }

    /**
     * @throws IllegalStateException when the recompiled header differs from the original
     */
    public void verify(String dotName, ClassFileInfo original, byte[] recompiled) {
        final ClassReader before = original.getReader();
        final ClassReader after = new ClassReader(recompiled);
        final boolean same = before.getClassName().equals(after.getClassName()) && before.getAccess() == after.getAccess()
                && String.valueOf(before.getSuperName()).equals(String.valueOf(after.getSuperName()))
                && Arrays.equals(before.getInterfaces(), after.getInterfaces());
        if (isVerbose(dotName)) {
            VMLog.info(LogCategory.RECOMPILER, "Recompiled " + dotName + " version=" + original.getMajorVersion()
                    + " bytes " + original.getBytesTrimmed().length + " -> " + recompiled.length + (same ? "" : " header changed"));
        }
        if (!same) {
            throw new IllegalStateException("Recompiling changed the header of " + dotName);
        }
    }

    public boolean isVerbose(String dotName) {
        for (String name : verboseLoadingClassNames) {
            if (name.equals(dotName) || "*".equals(name)) {
                return true;
            }
        }
        return false;
    }
}
