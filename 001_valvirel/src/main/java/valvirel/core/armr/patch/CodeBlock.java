/*
 * Turns a snippet of patch code into a loaded CodeImpl subclass instance. Each block gets a unique
 * simple name CodeImpl<N> and wraps the snippet in a generated class in this package. That class
 * is compiled in memory with the JDK compiler through a JavacFileManager, loaded with an
 * ARMRClassLoader and instantiated through CodeBlockTrampoline. Loaders are cached per class
 * loader of the recompiled class, so a later compile for the same loader reuses the loaded class
 * instead of compiling again. Any failure returns null, and its message is reported through the
 * logger and the rule event service.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;

import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.JREInfo;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.utils.StringUtils;

class CodeBlock {

    private static final char NEW_LINE = '\n';
    private static final char NEW_LINE_WINDOWS = '\r';

    private static final LogCategory LOG_CATEGORY = LogCategory.ARMR;

    private static final String PACKAGE = "valvirel.core.armr.patch";
    private static final String PACKAGE_SLASH_NAME = PACKAGE.replace('.', '/');
    /**
     * Shared by all blocks; getAndIncrement keeps names distinct across threads, and the first
     * block is named CodeImpl1.
     */
    private static final AtomicInteger UNIQUE_ID = new AtomicInteger(1);

    private static final String PACKAGE_AND_IMPORTS_HEADER = "package " + PACKAGE + ";" + "import renlera.java.*;" + "import renlera.core.*;";

    /**
     * Matches the internal names of generated classes, for example
     * "valvirel/core/armr/patch/CodeImpl7".
     */
    static boolean isArmrPatchCanonicalSlashNamePrefix(String className) {
        return className.startsWith(
                PACKAGE_SLASH_NAME + '/' + CodeImpl.PATCH_CLASS_NAME_PREFIX);
    }

    private static String classTemplate(String simpleName) {
        return "final class " + simpleName + " extends " + CodeImpl.class.getName() + " { ";
    }

    /**
     * Strips only leading and trailing '\n' and '\r', not spaces or inner line breaks:
     * "\r\nx=1;\n" appends "x=1;". Input made only of line breaks appends nothing, because offset
     * reaches end and the second loop never runs.
     */
    static void appendWithoutNewLines(StringBuilder builder, String source) {
        int end = source.length();
        if (end == 0) {
            return;
        }
        int offset;
        for (offset = 0; offset < end; offset++) {
            if (!(NEW_LINE == source.charAt(offset) || NEW_LINE_WINDOWS == source.charAt(offset))) {
                break;
            }
        }
        for (; end > offset; end--) {
            if (!(NEW_LINE == source.charAt(end - 1) || NEW_LINE_WINDOWS == source.charAt(end - 1))) {
                break;
            }
        }
        builder.append(source, offset, end);
    }

    private final String classTemplate;
    private final String language;
    private final String[] imports;
    private final String simpleName;
    private final String patchCode;

    private final ClassInformationService classInformationService;

    private final ArmrCodeBlockCompiler armrCodeBlockCompiler;
    /**
     * Created on the first successful compile; maps the recompiled class's loader to the loader
     * that holds this block's compiled class.
     */
    private HashMap<ClassLoader, ARMRClassLoader> activeLoaders;
    /**
     * Dotted name of the class being patched, substituted for the generated class name in error
     * text.
     */
    private String patchedClass;
    private final ClassLoader agentLoader;
    private final CodeBlockLogger codeBlockLogger;

    CodeBlock(String language, String[] imports, String patchCode, ClassInformationService classInformationService, ClassLoader agentLoader, ArmrCodeBlockCompiler armrCodeBlockCompiler, CodeBlockLogger codeBlockLogger) {
        this.language = language;
        this.imports = imports;
        this.simpleName = CodeImpl.PATCH_CLASS_NAME_PREFIX + UNIQUE_ID.getAndIncrement();
        this.patchCode = patchCode;
        this.classTemplate = classTemplate(simpleName);
        this.classInformationService = classInformationService;
        this.agentLoader = agentLoader;
        this.armrCodeBlockCompiler = armrCodeBlockCompiler;
        this.codeBlockLogger = codeBlockLogger;
    }

    private String generateSourceCode() {
        StringBuilder builder = new StringBuilder();
        builder.append(PACKAGE_AND_IMPORTS_HEADER);

        if (imports != null) {
            for (String nextImport : imports) {
                nextImport = nextImport.trim();
                builder.append("import ").append(nextImport);
                // Imports may be given with or without a trailing semicolon; one is added only if
                // it is missing.
                if (!nextImport.endsWith(";")) {
                    builder.append(";");
                }
                builder.append(' ');
            }
        }

        builder.append(classTemplate);
        appendWithoutNewLines(builder, patchCode);
        // The line break before the closing brace stops a trailing line comment in the snippet
        // from swallowing the brace.
        builder.append(NEW_LINE);

        builder.append("}");
        return builder.toString();
    }

    String getLanguage() {
        return language;
    }

    private String getClassName() {
        return PACKAGE + '.' + simpleName;
    }

    /**
     * Synchronized because it reads and writes activeLoaders and patchedClass.
     */
    synchronized CodeImpl compile(ArmrRuleEventService ruleEventService, ArmrPatch patch, ClassLoader recompiledClassClassLoader, String function, byte[] currentClass, JREInfo jreInfo) {
        String compileError = null;
        JavacFileManager fileManager = null;
        try {
            // Takes the text before the first dot and turns slashes into dots: "com/x/Foo.bar()V"
            // gives "com.x.Foo".
            patchedClass = function.substring(0, function.indexOf(".")).replace('/', '.');

            if (activeLoaders != null) {
                ARMRClassLoader codeBlockLoader = activeLoaders.get(recompiledClassClassLoader);

                // Already compiled for this loader: a fresh instance of the cached class is
                // returned without recompiling.
                if (codeBlockLoader != null) {
                    Class<?> codeImplClass = codeBlockLoader.findLoadedClassPublic(getClassName());
                    if (codeImplClass == null) {
                        BuiltInSelfTest.ARMR.failIfEnabled("Unexpected compilation state");
                    }
                    return CodeBlockTrampoline.runNewInstance(codeImplClass);
                }
            }

            fileManager = JavacFileManager.getInstance(
                    recompiledClassClassLoader,
                    imports,
                    function,
                    currentClass,
                    classInformationService,
                    jreInfo);

            String sourceCode = generateSourceCode();

            codeBlockLogger.showCompilation(function, patch.getLocation(), sourceCode);

            List<JavaFileObject> files = new ArrayList<>();
            files.add(new JavacFileManager.SourceCodeBuffer(getClassName(), sourceCode));
            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();

            JavaCompiler compiler = JavacCompilerLoader.getJavaCompiler();
            StringWriter writer = new StringWriter();
            boolean success;

            // The compiler instance is shared, so this lock runs compile tasks one at a time
            // across all blocks.
            synchronized (compiler) {
                success = compiler.getTask(
                        writer,
                        fileManager,
                        diagnostics,
                        armrCodeBlockCompiler.getJavaCompilerOptions(jreInfo),
                        null,
                        files).call();
            }

            if (!success) {
                StringBuilder buffer = new StringBuilder();
                List<Diagnostic<? extends JavaFileObject>> diags = diagnostics.getDiagnostics();

                buffer.append(writer.toString());
                if (!diags.isEmpty()) {
                    buffer.append(NEW_LINE);
                    for (Diagnostic<? extends JavaFileObject> message : diags) {
                        buffer.append(message).append(NEW_LINE);
                    }
                    // With two diagnostics the text ends in "2 errors"; with one it ends in "1
                    // error".
                    buffer.append(NEW_LINE).append(diags.size()).append((diags.size() == 1) ? " error" : " errors");
                }
                compileError = buffer.toString();
                return null;
            }

            // The new loader serves the class bytes the file manager collected during compilation
            // and has recompiledClassClassLoader as its parent.
            ARMRClassLoader codeBlockLoader = new ARMRClassLoader(recompiledClassClassLoader, fileManager.getGeneratedClasses(), agentLoader);
            Class<?> codeImplClass = codeBlockLoader.loadClass(getClassName());
            CodeImpl codeImpl = CodeBlockTrampoline.runNewInstance(codeImplClass);

            if (activeLoaders == null) {
                activeLoaders = new HashMap<>();
            }

            activeLoaders.put(recompiledClassClassLoader, codeBlockLoader);
            return codeImpl;
        } catch (Throwable error) {
            VMLog.error(LOG_CATEGORY, error);
            // toString keeps the exception type next to the missing class name; other errors use
            // their message, or the exception class name when the message is null or empty.
            if (error instanceof ClassNotFoundException) {
                compileError = error.toString();
            } else {
                compileError = error.getMessage();
            }
            if (StringUtils.isNullOrEmpty(compileError)) {
                compileError = error.getClass().getName();
            }
            return null;
        } finally {
            // A failure to close is ignored so it neither replaces the result nor the error
            // report.
            if (fileManager != null) {
                try {
                    fileManager.close();
                } catch (IOException e) {
                }
            }
            if (compileError != null) {
                // The generated class name is replaced by the patched class name so the reported
                // error refers to the class being patched.
                String renamedCompileError = compileError.replace(getClassName(), patchedClass);
                StringBuilder show = new StringBuilder("invalid ARMR patch for ").append(function).append(" at ").append(patch.getLocation());
                if (!renamedCompileError.startsWith("\n")) {
                    show.append("\n");
                }
                show.append(renamedCompileError);
                codeBlockLogger.showPatchError(show);
                ruleEventService.processRuleLinkError(patch, renamedCompileError);
            }
        }
    }
}
