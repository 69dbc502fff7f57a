/*
 * Reads the running JRE's specification version once, at class load, and turns it into an integer
 * used by the version checks.
 */
package oceanic.configuration;

public final class JreConfiguration {

	private static final String JAVA_VERSION;

	private static final int JAVA_VERSION_NUMBER;

	static {
		String javaVersion = System.getProperty("java.specification.version");
		if (javaVersion == null) {
			// A missing property makes class initialization fail, so no check can run with an
			// unknown version.
			throw new ExceptionInInitializerError("Cannot determine java.specification.version");
		}
		JAVA_VERSION = javaVersion;
		// A "1." prefix is stripped, so "1.8" becomes 8, while "11" stays 11.
		JAVA_VERSION_NUMBER = Integer
		        .parseInt(javaVersion.startsWith("1.") ? javaVersion.substring(2) : javaVersion);
	}

	public static boolean isJava7Minus() {
		return JAVA_VERSION_NUMBER <= 7;
	}

	public static boolean isJava8Minus() {
		return JAVA_VERSION_NUMBER <= 8;
	}

	public static boolean isJava8Plus() {
		return JAVA_VERSION_NUMBER >= 8;
	}

	public static boolean isJava9Plus() {
		return JAVA_VERSION_NUMBER >= 9;
	}

	static String getJavaVersion() {
		return JAVA_VERSION;
	}
}
