package valvirel.core.env;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Gives the one Java compiler that compiles patch code: the host JDK's (module jdk.compiler),
 * reached through javax.tools. Callers synchronize on it.
 */
public final class JavacCompilerLoader {

    private static JavaCompiler compiler;

    private JavacCompilerLoader() {
    }

    public static synchronized JavaCompiler getJavaCompiler() {
        if (compiler == null) {
            compiler = ToolProvider.getSystemJavaCompiler();
            if (compiler == null) {
                throw new IllegalStateException("No Java compiler in this runtime (module jdk.compiler): ARMR patches cannot be compiled");
            }
        }
        return compiler;
    }
}
