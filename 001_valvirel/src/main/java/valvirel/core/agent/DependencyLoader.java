package valvirel.core.agent;

import java.io.File;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Loads the classes of a package from the core jar without initializing them.
 */
final class DependencyLoader {
    /**
     * Must be set by init before loadRecursive. A null file makes opening the jar fail, which is
     * reported to the environment self-test.
     */
    private static File CORE_JAR_FILE;

    public static void init(File coreJarFile) {
        CORE_JAR_FILE = coreJarFile;
    }

    /**
     * @param valvirelPackage in source code style like <code>valvirel.core.a.b.c</code>
     */
    static void loadRecursive(String valvirelPackage) {
        // The trailing slash keeps "valvirel/core/a" from matching entries under
        // "valvirel/core/ab/".
        valvirelPackage = valvirelPackage.replace('.', '/');
        if (!valvirelPackage.endsWith("/")) {
            valvirelPackage = valvirelPackage.concat("/");
        }
        JarFile file = null;
        try {
            file = new JarFile(CORE_JAR_FILE);
            final Enumeration<JarEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                final String entryName = entry.getName();
                // Prefix matching also takes subpackages, so loading is recursive.
                if (entryName.startsWith(valvirelPackage)
                        // trampolines are never loaded here
                        && !entryName.startsWith("valvirel/core/trampolines")
                        && entryName.endsWith(".class")) {
                    // For example, "valvirel/core/a/B.class" becomes "valvirel.core.a.B".
                    final String dotName = entryName.replace('/', '.').substring(0, entryName.length() - ".class".length());
                    loadClass(dotName);
                }
            }
        } catch (final Throwable failed) {
            // A failure stops the scan, so the remaining entries are not loaded.
            BuiltInSelfTest.ENVIRONMENT.fail(failed);
        } finally {
            // The jar is closed on every path; errors while closing are ignored.
            if (file != null) {
                try {
                    file.close();
                } catch (final Throwable ignored) {
                }
            }
        }
    }

    private static void loadClass(final String dotName) throws ClassNotFoundException {
        try {
            // initialize=false loads and links without running static initializers, using this
            // class's own loader.
            Class.forName(dotName, false, DependencyLoader.class.getClassLoader());
        } catch (final NoClassDefFoundError | UnsupportedClassVersionError ignored) {
            // classes that can't be linked on this JVM are skipped
        } catch (final Throwable failed) {
            // Errors other than those skipped above go to the environment self-test.
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(failed);
        }
    }
}
