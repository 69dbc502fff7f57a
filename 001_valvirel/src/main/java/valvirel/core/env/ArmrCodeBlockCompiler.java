/*
 * Chooses which compiler jar, or the system javac, compiles code blocks, based on the Java
 * specification version of the running JVM. Each bundled constant holds its jar name and the
 * specification versions it accepts. getArmrCodeBlockCompiler returns SYSTEM_COMPILER on request
 * and otherwise tries the bundled constants in declaration order. getJavaCompilerOptions then
 * turns a JREInfo into -source and -target flags, except for the system compiler, which gets none.
 */
package valvirel.core.env;

import java.util.Arrays;
import java.util.Collections;

import valvirel.core.Messages;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;

/**
 * Configuration of the Armr code block compiler, based on the JRE version
 */
public enum ArmrCodeBlockCompiler {
    /**
     * Compiler target: J2SE 1.4, 1.5, 1.6, 1.7, 1.8
     */
    COMPILER_8("compiler-8.jar") {
        // JVMs before 9 report their specification version in the 1.x form, so these entries use
        // that form; matching is exact string equality.
        private final String[] versions = new String[]{"1.4", "1.5", "1.6", "1.7", "1.8"};
        boolean isMatchingVersion() {
            return isMatchingJavaSpecificationVersion(versions);
        }
    },
    /**
     * Compiler target: JDK 9, 10, 11, 12, 13, 14, 15, 16, 17
     */
    COMPILER_17("compiler-17.jar") {
        private final String[] versions = new String[]{"9", "10", "11", "12", "13", "14", "15", "16", "17"};
        boolean isMatchingVersion() {
            return isMatchingJavaSpecificationVersion(versions);
        }
    },
    /**
     * Compiler target: JDK 18, 19, 20, 21
     */
    COMPILER_21("compiler-21.jar") {
        private final String[] versions = new String[]{"18", "19", "20", "21"};
        boolean isMatchingVersion() {
            return isMatchingJavaSpecificationVersion(versions);
        }
    },
    /**
     * Compiler target: JDK 22, 23, 24, 25
     */
    COMPILER_25("compiler-25.jar") {
        private final String[] versions = new String[]{"22", "23", "24", "25"};
        boolean isMatchingVersion() {
            return isMatchingJavaSpecificationVersion(versions);
        }
    },
    /**
     * Uses system compiler
     */
    SYSTEM_COMPILER("javac") {
        // Always matches, but getCompatible never tests it, so this constant is reached only by
        // explicit request or as the fallback.
        boolean isMatchingVersion() {
            return true;
        }
        // No extra options for the system compiler
        @Override
        public Iterable<String> getJavaCompilerOptions(JREInfo jreInfo) {
            return Collections.emptyList();
        }
    };

    public static ArmrCodeBlockCompiler getArmrCodeBlockCompiler(boolean useSystemCompiler) {
        if (useSystemCompiler) {
            return ArmrCodeBlockCompiler.SYSTEM_COMPILER;
        }
        return getCompatible();
    }

    /**
     * The version lists do not overlap, so at most one bundled constant matches and the order of
     * the tests does not change the result. When none matches, for example on specification
     * version 26, it logs a warning with the runtime name and version, lets the RECOMPILER
     * self-test fail if that is enabled, and otherwise falls back to the system compiler.
     */
    private static ArmrCodeBlockCompiler getCompatible() {
        if (COMPILER_8.isMatchingVersion()) {
            return COMPILER_8;
        }
        if (COMPILER_17.isMatchingVersion()) {
            return COMPILER_17;
        }
        if (COMPILER_21.isMatchingVersion()) {
            return COMPILER_21;
        }
        if (COMPILER_25.isMatchingVersion()) {
            return COMPILER_25;
        }
        ConsoleLogger.getInstance().warning(Messages.unsupportedByArmr(
                        System.getProperty("java.runtime.name", "<unknown>"),
                        System.getProperty("java.runtime.version", "<unknown>")));
        BuiltInSelfTest.RECOMPILER.failIfEnabled("Armr Code block compiler not found");
        return SYSTEM_COMPILER;
    }

    private final String jarFileName;

    ArmrCodeBlockCompiler(String file) {
        jarFileName = file;
    }

    public String getJarName() {
        return jarFileName;
    }

    abstract boolean isMatchingVersion();

    /**
     * Builds the flags from the given JREInfo, not from the running JVM. For version 8 this yields
     * -source 1.8 -target 1.8 -XDuseUnsharedTable=true; for 17 it yields -source 17 -target 17
     * with the same last flag.
     */
    public Iterable<String> getJavaCompilerOptions(JREInfo  jreInfo){
        final String version = jreInfo.getSpecVersion();
        return Arrays.asList("-source", version, "-target", version, "-XDuseUnsharedTable=true");
    }

    private static boolean isMatchingJavaSpecificationVersion(String[] versions) {
        // An absent property becomes the empty string, which is in no list, so every bundled
        // constant then reports no match.
        String spec = System.getProperty("java.specification.version", "");
        return isMatchingVersion(spec, versions);
    }

    private static boolean isMatchingVersion(String spec, String[] versions) {
        for (String version : versions) {
            if (spec.equals(version)) {
                return true;
            }
        }
        return false;
    }

}
