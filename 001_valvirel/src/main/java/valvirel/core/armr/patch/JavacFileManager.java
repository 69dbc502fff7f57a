/*
 * Provides the Java compiler, for one patch, with a class path and an in-memory place for its
 * output. getInstance builds the standard file manager and fills CLASS_PATH from three sources:
 * the agent's code source, java.class.path and every URLClassLoader up the loader's parent chain.
 * When no .class resource is found for the patched class, list adds that class's bytes to its
 * package listing. getJavaFileForOutput returns ClassBuffers, and closing one stores its bytes in
 * generatedClasses, which getGeneratedClasses returns after compilation.
 */
package valvirel.core.armr.patch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;

import valvirel.core.env.JREInfo;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.recompiler.ClassInformationService;

/**
 * The compiler's files for one patch: its class path is the agent's classes, the application class
 * path and the folders and jars of the patched class's URL class loaders; the patched class's own
 * bytes are offered when its loader has no file for them (e.g. a class made at run time); the
 * compiled classes are kept in memory.
 */
class JavacFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {

    /**
     * Filled when a ClassBuffer's output stream is closed, keyed by the class name the compiler
     * passed for that output.
     */
    private final Map<String, byte[]> generatedClasses = new HashMap<>();
    private final String currentClassName;
    /**
     * Null when a .class resource was found for the patched class; in that case list adds nothing.
     */
    private final byte[] currentClass;

    private JavacFileManager(StandardJavaFileManager standard, String currentClassName, byte[] currentClass) {
        super(standard);
        this.currentClassName = currentClassName;
        this.currentClass = currentClass;
    }

    static JavacFileManager getInstance(ClassLoader loader, String[] imports, String function, byte[] currentClass,
            ClassInformationService classInformationService, JREInfo jreInfo) throws IOException {
        StandardJavaFileManager standard = JavacCompilerLoader.getJavaCompiler().getStandardFileManager(null, null, StandardCharsets.UTF_8);
        // A LinkedHashSet keeps the order in which entries were found and drops any entry added
        // twice.
        Set<File> classPath = new LinkedHashSet<>();
        addLocation(classPath, CodeImpl.class.getProtectionDomain().getCodeSource().getLocation());
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                classPath.add(new File(entry));
            }
        }
        // Walks from the patched class's loader up through its parents; a null loader adds no
        // entries here.
        for (ClassLoader l = loader; l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) l).getURLs()) {
                    addLocation(classPath, url);
                }
            }
        }
        standard.setLocation(StandardLocation.CLASS_PATH, classPath);
        // The first dot ends the slash class name, so a/b/C.m(I)V gives a/b/C.
        String slashName = function.substring(0, function.indexOf('.'));
        // For a null loader, the system class loader is asked instead.
        boolean onDisk = loader == null ? ClassLoader.getSystemResource(slashName + ".class") != null
                : loader.getResource(slashName + ".class") != null;
        return new JavacFileManager(standard, slashName.replace('/', '.'), onDisk ? null : currentClass);
    }

    private static void addLocation(Set<File> classPath, URL url) {
        try {
            // Only file URLs become class path entries. Other schemes, and URLs whose conversion
            // to a file fails, are skipped.
            if (url != null && "file".equals(url.getProtocol())) {
                classPath.add(new File(url.toURI()));
            }
        } catch (Exception ignored) {
        }
    }

    Map<String, byte[]> getGeneratedClasses() {
        return generatedClasses;
    }

    @Override
    public Iterable<JavaFileObject> list(Location location, String packageName, Set<JavaFileObject.Kind> kinds, boolean recurse) throws IOException {
        Iterable<JavaFileObject> listed = super.list(location, packageName, kinds, recurse);
        // The patched class is added only to class-path listings of class files for its own
        // package. For example, a.b.C is added when package a.b is listed, and a class without a
        // package matches the empty package name.
        int dot = currentClassName.lastIndexOf('.');
        if (currentClass == null || location != StandardLocation.CLASS_PATH || !kinds.contains(JavaFileObject.Kind.CLASS)
                || !packageName.equals(dot < 0 ? "" : currentClassName.substring(0, dot))) {
            return listed;
        }
        // The listing is copied into a list so that one more entry can be appended.
        List<JavaFileObject> files = new ArrayList<>();
        for (JavaFileObject file : listed) {
            files.add(file);
        }
        files.add(new ClassBuffer(currentClassName, currentClass));
        return files;
    }

    @Override
    public String inferBinaryName(Location location, JavaFileObject file) {
        // A ClassBuffer gives its binary name directly, since the standard manager did not create
        // it.
        return file instanceof ClassBuffer ? ((ClassBuffer) file).binaryName : super.inferBinaryName(location, file);
    }

    @Override
    public boolean isSameFile(FileObject a, FileObject b) {
        // In-memory files are compared by identity only.
        return a instanceof ClassBuffer || b instanceof ClassBuffer ? a == b : super.isSameFile(a, b);
    }

    @Override
    public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
        // Every output, whatever its location or kind, is kept in memory under the class name the
        // compiler passes.
        return new ClassBuffer(className, null);
    }

    /**
     * A class file in memory: the patched class as input, or a compiled class as output.
     */
    private final class ClassBuffer extends SimpleJavaFileObject {

        final String binaryName;
        private final byte[] bytes;

        ClassBuffer(String binaryName, byte[] bytes) {
            super(URI.create("mem:///" + binaryName.replace('.', '/') + Kind.CLASS.extension), Kind.CLASS);
            this.binaryName = binaryName;
            this.bytes = bytes;
        }

        @Override
        public InputStream openInputStream() {
            // Read only for the patched-class input; output buffers are created without bytes.
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public OutputStream openOutputStream() {
            return new ByteArrayOutputStream() {
                @Override
                public void close() {
                    // The bytes are stored only when the compiler closes the stream; closing it
                    // again stores them again under the same name.
                    generatedClasses.put(binaryName, toByteArray());
                }
            };
        }
    }

    /**
     * The generated source of one patch.
     */
    static final class SourceCodeBuffer extends SimpleJavaFileObject {

        private final String source;

        SourceCodeBuffer(String className, String source) {
            super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
            this.source = source;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            // The same source is returned on every call; ignoreEncodingErrors has no effect, since
            // nothing is decoded.
            return source;
        }
    }
}
