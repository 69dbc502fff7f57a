/*
 * Describes a JVM by vendor and major Java version and answers questions about it. getHostInfo
 * builds the instance for the running JVM from the java.vm.name and java.specification.version
 * system properties and caches it in a static field, so the properties are read only until a call
 * succeeds. The isJava predicates compare the stored version with fixed numbers. isCompatible
 * turns a version name such as ORACLE_8 or ANY_11_PLUS into a JREVersionMatcher, which checks the
 * vendor and an inclusive version range together. Instances outside versions 6 to 25 cannot be
 * built, so every predicate answers within that range.
 */
package valvirel.core.env;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Information about a compatible JRE version
 */
public final class JREInfo {

    /**
     * Cached information about the JRE running this JVM
     */
    private static JREInfo hostInfo;

    /**
     * Vendor ID of a compatible JRE
     */
    public enum Vendor {
        ORACLE,
        IBM,
        OPENJDK,
        JROCKIT,
        SAP;
        /**
         * Picks the vendor by substring tests in a fixed order, so the first match wins: a name
         * containing both HotSpot and OpenJDK yields ORACLE because the HotSpot test runs first.
         * Returns null when no test matches, and getHostInfo turns that into an
         * UnsupportedOperationException.
         */
        static Vendor fromJvmName(String jvmName) {
            if (jvmName.contains("JRockit")) {
                return JROCKIT;
            }
            if (jvmName.contains("HotSpot")) {
                return ORACLE;
            }
            if (jvmName.contains("IBM J9")) {
                return IBM;
            }
            if (jvmName.contains("OpenJDK")) {
                return OPENJDK;
            }
            if (jvmName.contains("SAP")) {
                return SAP;
            }
            return null;
        }
    }

    /**
     * Vendor specific matcher
     */
    private static class JREVersionMatcher {

        /**
         * Matches any vendor
         */
        static final Vendor ANY_VENDOR = null;

        /**
         * Matches any version number
         */
        static final int ANY_VERSION = -1;

        /**
         * A null vendor and bounds of -1 are wildcards, named ANY_VENDOR and ANY_VERSION; the
         * other bounds are inclusive major versions.
         */
        private final Vendor vendor;
        private final int minVersion;
        private final int maxVersion;

        /**
         * Maps a fixed set of names to matchers by exact, case-sensitive comparison. A
         * single-number name such as OPENJDK_11 gives the range 11 to 11, a _PLUS name leaves the
         * upper bound open, and ANY_ORACLE or plain ANY leaves both bounds open. Any other name,
         * including null, throws IllegalArgumentException, so callers must pass one of these
         * literals.
         */
        public static JREVersionMatcher parse(String versionName) {
            if ("JROCKIT_6".equals(versionName)) {
                return new JREVersionMatcher(Vendor.JROCKIT, 6);
            } else if ("ORACLE_6".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 6);
            } else if ("ORACLE_7".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 7);
            } else if ("ORACLE_8".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 8);
            } else if ("ORACLE_9".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 9);
            } else if ("ORACLE_10".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 10);
            } else if ("ORACLE_11".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 11);
            } else if ("ORACLE_12".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 12);
            } else if ("ORACLE_13".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 13);
            } else if ("ORACLE_14".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 14);
            } else if ("ORACLE_15".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 15);
            } else if ("ORACLE_16".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 16);
            } else if ("ORACLE_17".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 17);
            } else if ("ORACLE_18".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 18);
            } else if ("ORACLE_19".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 19);
            } else if ("ORACLE_20".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 20);
            } else if ("ORACLE_21".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, 21);
            } else if ("IBM_6".equals(versionName)) {
                return new JREVersionMatcher(Vendor.IBM, 6);
            } else if ("IBM_7".equals(versionName)) {
                return new JREVersionMatcher(Vendor.IBM, 7);
            } else if ("IBM_8".equals(versionName)) {
                return new JREVersionMatcher(Vendor.IBM, 8);
            } else if ("IBM_9".equals(versionName)) {
                return new JREVersionMatcher(Vendor.IBM, 9);
            } else if ("OPENJDK_6".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 6);
            } else if ("OPENJDK_7".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 7);
            } else if ("OPENJDK_8".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 8);
            } else if ("OPENJDK_9".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 9);
            } else if ("OPENJDK_10".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 10);
            } else if ("OPENJDK_11".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 11);
            } else if ("OPENJDK_12".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 12);
            } else if ("OPENJDK_13".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 13);
            } else if ("OPENJDK_14".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 14);
            } else if ("OPENJDK_15".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 15);
            } else if ("OPENJDK_16".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 16);
            } else if ("OPENJDK_17".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 17);
            } else if ("OPENJDK_18".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 18);
            } else if ("OPENJDK_19".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 19);
            } else if ("OPENJDK_20".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 20);
            } else if ("OPENJDK_21".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, 21);
            } else if ("SAP_6".equals(versionName)) {
                return new JREVersionMatcher(Vendor.SAP, 6);
            } else if ("SAP_7".equals(versionName)) {
                return new JREVersionMatcher(Vendor.SAP, 7);
            } else if ("SAP_8".equals(versionName)) {
                return new JREVersionMatcher(Vendor.SAP, 8);
            } else if ("SAP_9".equals(versionName)) {
                return new JREVersionMatcher(Vendor.SAP, 9);
            } else if ("SAP_10".equals(versionName)) {
                return new JREVersionMatcher(Vendor.SAP, 10);
            } else if ("ANY_6".equals(versionName)) {
                return new JREVersionMatcher(ANY_VENDOR, 6);
            } else if ("ANY_6_PLUS".equals(versionName)) {
                return new JREVersionMatcher(ANY_VENDOR, 6, ANY_VERSION);
            } else if ("ANY_7".equals(versionName)) {
                return new JREVersionMatcher(ANY_VENDOR, 7);
            } else if ("ANY_7_PLUS".equals(versionName)) {
                return new JREVersionMatcher(ANY_VENDOR, 7, ANY_VERSION);
            } else if ("ANY_8".equals(versionName)) {
                return new JREVersionMatcher(ANY_VENDOR, 8);
            } else if ("ANY_9_PLUS".equals(versionName)) {
                return new JREVersionMatcher(ANY_VENDOR, 9, ANY_VERSION);
            } else if ("ANY_11".equals(versionName)) {
                return new JREVersionMatcher(ANY_VENDOR, 11, 11);
            } else if ("ANY_11_PLUS".equals(versionName)) {
                return new JREVersionMatcher(ANY_VENDOR, 11, ANY_VERSION);
            } else if ("ANY_17".equals(versionName)) {
                return new JREVersionMatcher(ANY_VENDOR, 17, 17);
            } else if ("ANY_21".equals(versionName)) {
                return new JREVersionMatcher(ANY_VENDOR, 21, 21);
            } else if ("ANY_ORACLE".equals(versionName)) {
                return new JREVersionMatcher(Vendor.ORACLE, ANY_VERSION, ANY_VERSION);
            } else if ("ANY_IBM".equals(versionName)) {
                return new JREVersionMatcher(Vendor.IBM, ANY_VERSION, ANY_VERSION);
            } else if ("ANY_OPENJDK".equals(versionName)) {
                return new JREVersionMatcher(Vendor.OPENJDK, ANY_VERSION, ANY_VERSION);
            } else if ("ANY_JROCKIT".equals(versionName)) {
                return new JREVersionMatcher(Vendor.JROCKIT, ANY_VERSION, ANY_VERSION);
            } else if ("ANY".equals(versionName)) {
                return new JREVersionMatcher(ANY_VENDOR, ANY_VERSION, ANY_VERSION);
            }
            throw new IllegalArgumentException("Cannot parse JRE version string: " + versionName);
        }

        /**
         * Covers a single version by setting both bounds to it, so (ORACLE, 8) matches only 8.
         */
        JREVersionMatcher(Vendor vendor, int version) {
            this(vendor, version, version);
        }

        JREVersionMatcher(Vendor vendor, int minVersion, int maxVersion) {
            this.vendor = vendor;
            this.minVersion = minVersion;
            this.maxVersion = maxVersion;
        }

        /**
         * Every condition that is not a wildcard must hold. Trace for ANY_9_PLUS, which is (null,
         * 9, -1): on OpenJDK 11 the vendor test is skipped, 11 < 9 is false and the upper bound is
         * open, so it matches. On version 8 the lower-bound test rejects it. Vendors are compared
         * by identity, which is exact for enum constants.
         */
        public boolean matches(JREInfo info) {
            if (vendor != ANY_VENDOR && vendor != info.vendor) {
                return false;
            }
            if (minVersion != ANY_VERSION && info.jreVersion < minVersion) {
                return false;
            }
            if (maxVersion != ANY_VERSION && info.jreVersion > maxVersion) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns the cached instance when one is set. Otherwise it reads the version before the
     * vendor, so a missing java.specification.version fails first. Either failure calls the
     * ENVIRONMENT self-test hook and then throws; because hostInfo stays null, the next call
     * repeats the detection. A version outside 6 to 25 makes the constructor throw
     * IllegalArgumentException and also leaves the cache empty.
     */
    public static JREInfo getHostInfo() {
        if (hostInfo != null) {
            return hostInfo;
        }

        int jvmVersion = getJvmVersion();
        String jvmName = System.getProperty("java.vm.name", "<unknown>");
        Vendor vendor = Vendor.fromJvmName(jvmName);
        if (vendor == null) {
            String message = "Unknown JVM '" + jvmName + "'";
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(message);
            throw new UnsupportedOperationException(message);
        }
        hostInfo = new JREInfo(vendor, jvmVersion);
        return hostInfo;
    }

    /**
     * Brings both version styles to one integer: "1.8" loses the "1." prefix and parses as 8,
     * while "17" parses directly to 17. Text that is not a plain integer after this step makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static int getJvmVersion() {
        String jvmVersion = System.getProperty("java.specification.version");
        if (jvmVersion == null) {
            String message = "Cannot determine JVM version";
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(message);
            throw new UnsupportedOperationException(message);
        }
        if (jvmVersion.startsWith("1.")) {
            // If "java.specification.version" is 6, 7, 8, that's in the form 1.6, 1.7, 1.8
            return Integer.parseInt(jvmVersion.substring(2));
        } else {
            return Integer.parseInt(jvmVersion);
        }
    }

    private final int jreVersion;
    private final Vendor vendor;

    /**
     * Enforces the range 6 to 25 inclusive for every instance, including instances built directly
     * rather than by getHostInfo. The vendor is stored as given and is not checked.
     */
    public JREInfo(Vendor vendor, int jreVersion) {
        if (jreVersion < 6 || jreVersion > 25) {
            // 6 is the oldest supported version,
            // 25 is the latest supported version
            throw new IllegalArgumentException("jreVersion must be between 6 and 25 inclusive");
        }
        this.jreVersion = jreVersion;
        this.vendor = vendor;
    }

    /**
     * Class-file major version for this release, following the class file format's numbering: 8 +
     * 44 = 52 and 17 + 44 = 61.
     */
    public int getMajorClassVersion() {
        return jreVersion + 44;
    }

    /**
     * Reverses the parsing in getJvmVersion and gives the form javac accepts for -source and
     * -target: 8 becomes "1.8" and 11 becomes "11". ArmrCodeBlockCompiler passes this text
     * straight into those flags.
     */
    public String getSpecVersion() {
        if (jreVersion <= 8) {
            return "1." + jreVersion;
        } else {
            return Integer.toString(jreVersion);
        }
    }

    /**
     * Checks for one exact version. The Plus and Minus variants below compare inclusively, so both
     * isJava11Plus and isJava11Minus hold for 11 itself.
     */
    public boolean isJava6() {
        return jreVersion == 6;
    }

    public boolean isJava7() {
        return jreVersion == 7;
    }

    public boolean isJava8() {
        return jreVersion == 8;
    }

    public boolean isJava9() {
        return jreVersion == 9;
    }

    public boolean isJava10() {
        return jreVersion == 10;
    }

    public boolean isJava11() {
        return jreVersion == 11;
    }

    public boolean isJava12() {
        return jreVersion == 12;
    }

    public boolean isJava13() {
        return jreVersion == 13;
    }

    public boolean isJava14() {
        return jreVersion == 14;
    }

    public boolean isJava15() {
        return jreVersion == 15;
    }

    public boolean isJava16() {
        return jreVersion == 16;
    }

    public boolean isJava17() {
        return jreVersion == 17;
    }

    public boolean isJava18() {
        return jreVersion == 18;
    }

    public boolean isJava19() {
        return jreVersion == 19;
    }

    public boolean isJava20() {
        return jreVersion == 20;
    }

    public boolean isJava21() {
        return jreVersion == 21;
    }

    public boolean isJava22() {
        return jreVersion == 22;
    }

    public boolean isJava23() {
        return jreVersion == 23;
    }

    public boolean isJava24() {
        return jreVersion == 24;
    }

    public boolean isJava6Plus() {
        return jreVersion >= 6;
    }

    public boolean isJava7Plus() {
        return jreVersion >= 7;
    }

    public boolean isJava7Minus() {
        return jreVersion <= 7;
    }

    public boolean isJava8Plus() {
        return jreVersion >= 8;
    }

    public boolean isJava8Minus() {
        return jreVersion <= 8;
    }

    public boolean isJava9Plus() {
        return jreVersion >= 9;
    }

    public boolean isJava9Minus() {
        return jreVersion <= 9;
    }

    public boolean isJava10Plus() {
        return jreVersion >= 10;
    }

    public boolean isJava10Minus() {
        return jreVersion <= 10;
    }

    public boolean isJava11Plus() {
        return jreVersion >= 11;
    }

    public boolean isJava11Minus() {
        return jreVersion <= 11;
    }

    public boolean isJava17Plus() {
        return jreVersion >= 17;
    }

    public boolean isJava17Minus() {
        return jreVersion <= 17;
    }

    public boolean isJava18Plus() {
        return jreVersion >= 18;
    }

    public boolean isJava18Minus() {
        return jreVersion <= 18;
    }

    public boolean isJava19Plus() {
        return jreVersion >= 19;
    }

    public boolean isJava19Minus() {
        return jreVersion <= 19;
    }

    public boolean isJava20Plus() {
        return jreVersion >= 20;
    }

    public boolean isJava20Minus() {
        return jreVersion <= 20;
    }

    public boolean isJava21Plus() {
        return jreVersion >= 21;
    }

    public boolean isJava21Minus() {
        return jreVersion <= 21;
    }

    public boolean isJava22Plus() {
        return jreVersion >= 22;
    }

    public boolean isJava24Plus() {
        return jreVersion >= 24;
    }

    public boolean isJava26Plus() {
        return jreVersion >= 26;
    }

    /**
     * Vendor checks compare enum constants by identity; an instance built with a null vendor
     * answers false to all of them.
     */
    public boolean isOracle() {
        return vendor == Vendor.ORACLE;
    }

    public boolean isIBM() {
        return vendor == Vendor.IBM;
    }

    public boolean isOpenJDK() {
        return vendor == Vendor.OPENJDK;
    }

    public boolean isJRockit() {
        return vendor == Vendor.JROCKIT;
    }

    public boolean isSAP() {
        return vendor == Vendor.SAP;
    }

    /**
     * Parses the name again on each call, so an unknown name throws IllegalArgumentException from
     * JREVersionMatcher.parse rather than returning false. Example: on an OpenJDK 8 instance,
     * "ORACLE_8" is false because of the vendor, while "ANY_8" and "ANY_7_PLUS" are true.
     */
    public boolean isCompatible(String versionName) {
        JREVersionMatcher matcher = JREVersionMatcher.parse(versionName);
        return matcher.matches(this);
    }

    /**
     * Combines the same two fields that equals compares, so equal instances hash alike. The enum
     * hash is identity-based, so the value can differ between JVM runs.
     */
    @Override
    public int hashCode() {
        return jreVersion * 31 + vendor.hashCode();
    }

    /**
     * The cast makes the call bind to the equals(JREInfo) overload at compile time; without it the
     * call would resolve to this method again. The exact class check keeps the comparison
     * symmetric.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj || (
                obj != null && getClass() == obj.getClass() &&
                        equals((JREInfo) obj));
    }

    /**
     * Field comparison behind equals(Object). Passing null throws NullPointerException, whereas
     * the Object overload returns false.
     */
    public boolean equals(JREInfo other) {
        return jreVersion == other.jreVersion && this.vendor == other.vendor;
    }
}
