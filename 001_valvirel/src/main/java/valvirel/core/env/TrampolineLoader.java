package valvirel.core.env;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.utils.ClassLoaderAccess;

/**
 * Injects the trampoline classes into the bootstrap class loader at Agent
 * startup; starting with the priority trampolines, the first of which is
 * <code>BootstrapTrampoline</code>.
 */
public final class TrampolineLoader {

    public static final String VALVIREL_CORE_TRAMPOLINES_PACKAGE = "valvirel/core/trampolines";

    public static final String BOOTSTRAP_TRAMPOLINE_CLASS_NAME = "valvirel.core.trampolines.BootstrapTrampoline";

    private static final String JAVA8_MINUS_DIRECTORY = "Java8minus/";
    private static final String JAVA9_PLUS_DIRECTORY = "Java9plus/";
    private static final String TRAMPOLINE_DIRECTORY = "valvirel/core/trampolines";

    /**
     * BootstrapTrampoline must come first. Every later injection is checked against it through
     * getBootstrapTrampoline, which fails if it is not yet in the bootstrap loader.
     */
    private static final String PRIORITY_TRAMPOLINES[] = {
            BOOTSTRAP_TRAMPOLINE_CLASS_NAME,
            "valvirel.core.trampolines.InitTrampoline",
            "valvirel.core.trampolines.ProfilerTrampoline",
            "valvirel.core.trampolines.TraceExceptionsTrampoline",
            "valvirel.core.trampolines.TaintTrampoline"
    };

    private static Class<?> bootstrapType;

    /**
     * Injects the priority trampolines, then the JRE version-specific and the generic
     * trampolines found in the provided JAR.
     *
     * @param hostInfo Host information
     * @param jarFile JAR file containing the trampolines
     */
    public static void loadCoreTrampolines(JREInfo hostInfo, File jarFile) {
        HashSet<Class<?>> injectedTrampolines = new HashSet<>();
        try {
            // Inject the priority trampolines
            for (String priorityTrampolineName : PRIORITY_TRAMPOLINES) {
                loadTrampoline(priorityTrampolineName);
            }

            // Inject JRE version-specific trampolines
            JarFile jar = new JarFile(jarFile);
            try {
                Enumeration<JarEntry> enumJarEntries = jar.entries();
                while (enumJarEntries.hasMoreElements()) {
                    JarEntry jarEntry = enumJarEntries.nextElement();
                    String entryName = jarEntry.getName();
                    String tramp = getVersionSpecificTrampoline(hostInfo, entryName);
                    if (tramp != null) {
                        Class<?> trampType = loadTrampoline(tramp);
                        if (trampType != null) injectedTrampolines.add(trampType);
                    }
                }

                // Inject the generic trampolines
                enumJarEntries = jar.entries();
                while (enumJarEntries.hasMoreElements()) {
                    JarEntry jarEntry = enumJarEntries.nextElement();
                    String entryName = jarEntry.getName();
                    String tramp = getGenericTrampoline(entryName);
                    if (tramp != null) {
                        Class<?> trampType = loadTrampoline(tramp);
                        if (trampType != null) injectedTrampolines.add(trampType);
                    }
                }
            } finally {
                jar.close();
            }
        } catch (Throwable e) {
            // Any failure stops agent startup with UnsupportedOperationException, after the
            // self-test hook and a console message.
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(e);
            String message = "AAMS Agent failed to initialize the current JVM configuration. Please contact the Acme Support team for assistance.";
            ConsoleLogger.getInstance().severe(message);
            throw new UnsupportedOperationException(message);
        }
    }

    private static Class<?> getBootstrapTrampoline() {
        if (bootstrapType == null) {
            try {
                bootstrapType = Class.forName(BOOTSTRAP_TRAMPOLINE_CLASS_NAME, false, null);
                // Rejects a BootstrapTrampoline defined by any loader other than the bootstrap
                // loader. The result is cached once found.
                if (bootstrapType.getClassLoader() != null) throw new InternalError("Invalid bootstrap trampoline");
            } catch (ClassNotFoundException cnfe) {
                throw new InternalError("Bootstrap trampoline not found");
            }
        }
        return bootstrapType;
    }


    /**
     * Defines a trampoline class in the bootstrap class loader.
     *
     * @param name of the class, using dots
     * @param code the class bytecode
     * @param off offset of the class data in <code>code</code>
     * @param len length of the class data
     */
    private static Class<?> injectTrampoline(String name, byte[] code, int off, int len) throws Exception {
        return ClassLoaderAccess.defineClass(null, name, code, off, len);
    }

    /**
     * Loads the trampoline class bytecode as a resource of the Agent's class loader.
     *
     * @param trampolineName the trampoline class name, using dots.
     *
     * @return The trampoline class bytecode.
     *
     * @throws Exception if it failed loading the trampoline class bytecode.
     */
    private static byte[] loadTrampolineCode(String trampolineName) throws Exception {
        String fileName = trampolineName.replace('.', '/') + ".class";
        //find the class loader
        ClassLoader loader = TrampolineLoader.class.getClassLoader();
        //May be null; then the system resources are used

        final InputStream input = (loader == null)? ClassLoader.getSystemResourceAsStream(fileName):
                loader.getResourceAsStream(fileName);

        //get the new bytecode
        int total = 0;
        byte[] bytecode = new byte[input.available()];
        //Repeat reads to make sure the whole stream is read
        while (total < bytecode.length) {
            // read may return fewer bytes than asked, so reading repeats until the buffer is full
            // or the stream ends.
            int add = input.read(bytecode, total, bytecode.length - total);
            if (add < 0) break;
            total += add;
        }
        input.close();

        return bytecode;
    }

    /**
     * @param trampolineName can not be null
     * @return The trampoline class, or <code>null</code> if the current JVM
     * does not support the class file version of the trampoline.
     *
     * @throws Exception if the class could not be loaded.
     */
    private static Class<?> loadTrampoline(String trampolineName) throws Exception {

        // Class.forName with a null loader looks only in the bootstrap loader. A class already
        // there is returned without being defined again.
        try {
            //The class may have been loaded already
            return Class.forName(trampolineName, false, null);
        } catch (ClassNotFoundException cnfe) {
            //load the new bytecode
            byte[] bytecode = loadTrampolineCode(trampolineName);
            Class<?> type, app;

            try {
                //inject the trampoline to the bootstrap class loader
                type = injectTrampoline(trampolineName, bytecode, 0, bytecode.length);

                //try to load the injected class
                Class<?> lookup = Class.forName(trampolineName, false, null);

                app = Class.forName(trampolineName, false, TrampolineLoader.class.getClassLoader());

                // The injected class must extend BootstrapTrampoline. It must also be the same
                // Class object, with a null loader, whether taken from the definition, the
                // bootstrap lookup or the agent's loader.
                boolean isBootstrap = getBootstrapTrampoline().isAssignableFrom(type) &&
                        type.getClassLoader() == null &&
                        lookup.getClassLoader() == null &&
                        app.getClassLoader() == null && type == lookup && type == app;

                if (isBootstrap == false) {
                    BuiltInSelfTest.ENVIRONMENT.fail("Trampoline injection failed");
                }
            } catch (UnsupportedClassVersionError ucve) {
                // Bytecode compiled for a newer class file version than the running JVM is skipped
                // instead of being treated as an error.
                return null;
            }

            return type;
        }
    }

    /**
     * @param jarEntryFileName
     *          name of the JAR entry.
     *
     * @return
     *          If 'jarEntryFileName' is a trampoline class file, the dot separated
     *          fully qualified class name. Otherwise the returned value is
     *          '<code>null</code>'.
     */
    private static String getGenericTrampoline(String jarEntryFileName) {
        return getTrampolineClass(jarEntryFileName);
    }

    private static String getTrampolineClass(String entryName) {
        if (!entryName.startsWith(TRAMPOLINE_DIRECTORY))
            return null;
        // The last slash must be the one right after the directory, so only classes directly in
        // the package match. "valvirel/core/trampolines/Foo.class" becomes
        // "valvirel.core.trampolines.Foo", while a subpackage entry is rejected. Directory
        // entries fail the ".class" test.
        if (entryName.lastIndexOf('/') != TRAMPOLINE_DIRECTORY.length())
            return null;
        if (!entryName.endsWith(".class"))
            return null;

        String dotName = entryName.replace('/', '.');
        return dotName.substring(0, dotName.length() - ".class".length());
    }

    private static String getVersionSpecificTrampoline(JREInfo hostInfo, String entryName) {

        String versionDir = hostInfo.isJava8Minus()? JAVA8_MINUS_DIRECTORY: JAVA9_PLUS_DIRECTORY;
        if (!entryName.startsWith(versionDir))
            return null;

        // For example, "Java9plus/valvirel/core/trampolines/Foo.class" is checked as
        // "valvirel/core/trampolines/Foo.class".
        String subName = entryName.substring(versionDir.length());
        return getTrampolineClass(subName);
    }
}
