/*
 * Reads Sample's class file from the class path, runs it through a RecompiledClass with a
 * HookMethodConsumerFactory built over Hooks, and loads the result in a child class loader under
 * Sample's name. The test then calls Sample's public methods reflectively. The results come out as
 * expected only if each kind of hook was applied: invoke, constructor, enter and exit.
 */
package valvirel.core.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

import valvirel.core.env.JREInfo;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassHeaderVerifier;
import valvirel.core.recompiler.ClassVersionVerifier;
import valvirel.core.recompiler.ClassWriterVisitor;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompiledClass;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.logging.ClassToDisk;

/**
 * A class recompiled through the real recompiler with the hooks of {@link Hooks} sends its hooked
 * calls, entries, exits and constructors to them, and still runs.
 */
class HookMethodConsumerFactoryTest {

    /**
     * Internal name of the nested class, with $, in the form that the hook method strings and the
     * class file resource use.
     */
    private static final String SAMPLE = "valvirel/core/hook/HookMethodConsumerFactoryTest$Sample";

    public static final class Hooks {
        /** Follows the constructor StringBuilder(String). */
        public static void init(StringBuilder thiz, String string) {
            thiz.append("+init");
        }

        @InvokeHookFor(method = "java/lang/String.trim()Ljava/lang/String;")
        public static String trim(String thiz) {
            return "<" + thiz.trim() + ">";
        }

        /**
         * Returns -1, a value that would show up if Sample's own call of twice were redirected.
         */
        @InvokeHookFor(method = SAMPLE + ".twice(I)I")
        public static int twice(Sample thiz, int n) {
            return -1;
        }

        @EnterHookFor(method = SAMPLE + ".greet(Ljava/lang/String;)Ljava/lang/String;")
        public static Object greet(Object tag, Object sampleClass, String name) {
            // The tag arrives as the hooked method's full string, as the skip case checks.
            return name.equals("skip") ? new ReturnAction("skipped " + tag) : Action.NOP;
        }

        @ExitHookFor(method = SAMPLE + ".shout(Ljava/lang/String;)Ljava/lang/String;")
        public static String shout(Object tag, Object sample, String word, String result) {
            return result + "?" + word.length();
        }

        /**
         * Same target, but for an os name that never matches, so this hook must not be applied.
         */
        @ExitHookFor(method = SAMPLE + ".shout(Ljava/lang/String;)Ljava/lang/String;", os = "NO_SUCH_OS")
        public static String otherOs(Object tag, Object sample, String word, String result) {
            return "wrong os";
        }
    }

    public static final class Sample {
        public String trimmed(String s) {
            // With the trim hook, " a " becomes "<a>", and twice(2) adds 4, giving "<a>4".
            return s.trim() + twice(2);
        }

        public String built(String s) {
            return new StringBuilder(s).toString();
        }

        public int twice(int n) {
            return n * 2;
        }

        public static String greet(String name) {
            return name.isEmpty() ? "nobody" : "hello " + name;
        }

        /**
         * Two return points, so the exit hook must wrap both: the empty word gives "" plus "?0".
         */
        public String shout(String word) {
            if (word.isEmpty()) {
                return "";
            }
            return word.toUpperCase() + "!";
        }
    }

    @Test
    void hooksRunInRecompiledClass() throws Exception {
        // This host's os name is passed, which is why the NO_SUCH_OS hook is left out.
        final Class<?> sample = recompile(new HookMethodConsumerFactory(JREInfo.getHostInfo(), System.getProperty("os.name"),
                Type.getInternalName(Hooks.class), Hooks.class));
        final Object instance = sample.getConstructor().newInstance();
        // invoke: the hooked call goes to the hook; Sample's own call of twice is not (not appliesToSelf)
        assertEquals("<a>4", call(sample, instance, "trimmed", " a "));
        // constructor: followed by the trampoline's init with the new object and the arguments
        assertEquals("a+init", call(sample, instance, "built", "a"));
        // enter: NOP runs the method, ReturnAction returns its value
        assertEquals("hello bob", call(sample, null, "greet", "bob"));
        assertEquals("skipped " + SAMPLE + ".greet(Ljava/lang/String;)Ljava/lang/String;", call(sample, null, "greet", "skip"));
        // exit: on each return, through the hook of this host's os only
        assertEquals("HI!?2", call(sample, instance, "shout", "hi"));
        assertEquals("?0", call(sample, instance, "shout", ""));
    }

    /**
     * Looks up a public method taking one String and invokes it; instance is null for the static
     * greet.
     */
    private static Object call(Class<?> clazz, Object instance, String name, String argument) throws Exception {
        final Method method = clazz.getMethod(name, String.class);
        return method.invoke(instance, argument);
    }

    private static Class<?> recompile(MethodConsumerFactory factory) throws Exception {
        final byte[] bytes;
        try (InputStream in = Sample.class.getResourceAsStream("/" + SAMPLE + ".class")) {
            bytes = in.readAllBytes();
        }
        // A Recompiler whose reloadAll does nothing and whose ClassWriterVisitor is made with flag
        // 0, enough to rewrite one class in isolation.
        final Recompiler recompiler = new Recompiler(null) {
            @Override
            public void reloadAll(java.util.Set<Class> classes) {
            }

            @Override
            protected ClassWriterVisitor makeClassWriter(RecompilerClassVisitor clazz) {
                return new ClassWriterVisitor(clazz, 0);
            }
        };
        final RecompiledClass recompiled = new RecompiledClass(false, recompiler, null, null, Sample.class.getName(),
                new ClassFileInfo(bytes), new ClassVersionVerifier(JREInfo.getHostInfo(), 0), new ClassToDisk(null),
                new MethodConsumerFactory[] {null, factory}, ClassHeaderVerifier.make(null), false, false);
        // run rewrites the bytes; the rewritten class file is read only afterwards.
        recompiled.run();
        final byte[] result = recompiled.getRecompiledClassFile();
        // A fresh loader whose parent is the test's loader, so the rewritten Sample is a different
        // class from the one already loaded and still finds Hooks through the parent.
        return new ClassLoader(HookMethodConsumerFactoryTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(Sample.class.getName(), result, 0, result.length);
            }
        }.define();
    }
}
