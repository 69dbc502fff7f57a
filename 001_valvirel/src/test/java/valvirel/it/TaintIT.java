/*
 * App, run under the agent, reaches the core's TaintingService by reflection through the class
 * loader of StringTrampoline's impl field. It marks chosen characters of strings as tainted, runs
 * JDK string, builder, array, encoding and path operations on them, and prints one line per result
 * with the taint pattern the result carries. The test compares that output with EXPECTED twice:
 * once plainly, and once with the tainting and taintdata self-tests and taint tracing enabled.
 * Both runs must print the same lines.
 */
package valvirel.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

/**
 * Taint set through TaintingService in an application under the agent follows the characters
 * through the hooked operations the application runs, and the self-test wrappers run clean.
 */
class TaintIT
{
    /** Each line: operation, then its result's taint ('#' tainted, '.' not; "-" untainted). */
    public static final class App
    {
        /**
         * These reflective handles are set once at the start of main, before taint, marks and show
         * use them. They are static so those helpers can share them without parameters.
         */
        private static Object service;
        private static Method getString;
        private static Method getChars;
        private static Method getBytes;
        private static Method newTainted;
        private static Class<?> taintData;

        public static void main(final String[] args) throws Exception
        {
            // The trampolines are bootstrap classes; their implementation comes from the core.
            final Field impl = Class.forName("valvirel.core.trampolines.StringTrampoline").getDeclaredField("impl");
            impl.setAccessible(true);
            // The loader of the implementation object is the core's loader, so TaintingService and
            // TaintData are loaded and initialized through it.
            final ClassLoader core = impl.get(null).getClass().getClassLoader();
            final Class<?> serviceClass = Class.forName("valvirel.core.tainting.TaintingService", true, core);
            taintData = Class.forName("valvirel.core.tainting.TaintData", true, core);
            // newTaintedString takes a TaintData array, and an empty array instance is the
            // simplest way to get that array class.
            final Class<?> taintArray = Array.newInstance(taintData, 0).getClass();
            service = serviceClass.getMethod("getInstance").invoke(null);
            getString = serviceClass.getMethod("getTaintData", String.class);
            getChars = serviceClass.getMethod("getTaintData", char[].class);
            getBytes = serviceClass.getMethod("getTaintData", byte[].class);
            newTainted = serviceClass.getMethod("newTaintedString", String.class, taintArray);

            // The marks "..##.." taint c and d (indices 2 and 3), so substring(1, 4) gives "bcd"
            // with marks ".##".
            final String s = taint("abcdef", "..##..");
            show("substring", s.substring(1, 4));
            show("concat", "x".concat(s));
            show("upper", s.toUpperCase());
            show("plain", "abcdef".substring(1, 4));
            final StringBuilder sb = new StringBuilder();
            // Traced: "xyabcdef" carries taint at 4 and 5; insert(0, 1) gives "1xyabcdef" with
            // taint at 5 and 6; deleteCharAt(3) drops 'a', leaving "1xybcdef" with taint at 4 and
            // 5, that is "....##..".
            sb.append("xy").append(s).insert(0, 1).deleteCharAt(3);
            show("builder", sb.toString());
            final StringBuffer buffer = new StringBuffer();
            // Reversed, "fedcba" has d at index 2 and c at index 3, which gives "..##..".
            buffer.append(s).reverse();
            show("buffer", buffer.toString());
            final char[] chars = s.toCharArray();
            final char[] copy = new char[6];
            // Copies c, d, e and f into positions 0 to 3 of copy. Positions 4 and 5 keep their
            // zero chars, so the expected marks are "##....".
            System.arraycopy(chars, 2, copy, 0, 4);
            // The results for char arrays are turned into mark strings here, and show prints those
            // strings as they are.
            show("arraycopy", marks(getChars.invoke(service, (Object) copy), 6));
            // The first three chars "abc" keep only c's taint, giving "..#".
            show("copyOf", marks(getChars.invoke(service, (Object) Arrays.copyOf(chars, 3)), 3));
            // Only the '/' is tainted. Encoding gives "a%2Fb" and decoding restores "a/b", and the
            // taint must survive both steps.
            show("url", URLDecoder.decode(URLEncoder.encode(taint("a/b", ".#."), "UTF-8"), "UTF-8"));
            final byte[] bytes = taint("abcdef", "#.....").getBytes("UTF-8");
            // Base64 turns the 6 bytes into 8 chars. The tainted first byte feeds both the first
            // and the second output char, so the expected marks are "##......".
            show("base64", Base64.getEncoder().encodeToString(bytes));
            // The slashes at indices 4, 5 and 7 are tainted. getPath collapses the double slash
            // and drops the trailing one, leaving "/tmp/a" with marks "....#.".
            show("path", new File(taint("/tmp//a/", "....##.#")).getPath());
            final String bob = taint("bob", "###");
            // "{x,bob}" has bob at indices 3 to 5, giving "...###."; the next line's "x-bob" gives
            // "..###".
            show("joiner", new StringJoiner(",", "{", "}").add("x").add(bob).toString());
            show("joined", new StringJoiner("-").add("x").add(bob).toString());
        }

        /**
         * marks must be at least as long as text, or charAt throws. Each '#' gets a new TaintData
         * from the public no-argument constructor, and every other slot stays null.
         */
        private static String taint(final String text, final String marks) throws Exception
        {
            final Object data = Array.newInstance(taintData, text.length());
            for (int i = 0; i < text.length(); i++)
                if (marks.charAt(i) == '#')
                    Array.set(data, i, taintData.getConstructor().newInstance());
            return (String) newTainted.invoke(service, text, data);
        }

        /**
         * A null result means the value is untainted and prints "-". Positions past the end of the
         * array print '.', so a shorter array still yields length marks.
         */
        private static String marks(final Object data, final int length)
        {
            if (data == null)
                return "-";
            final char[] marks = new char[length];
            for (int i = 0; i < length; i++)
                marks[i] = i < Array.getLength(data) && Array.get(data, i) != null ? '#' : '.';
            return new String(marks);
        }

        private static void show(final String operation, final Object value) throws Exception
        {
            // String results are looked up through getTaintData(String); for arraycopy and copyOf
            // the value is already the mark string.
            final String marks = value instanceof String && !operation.equals("arraycopy") && !operation.equals("copyOf")
                    ? marks(getString.invoke(service, value), ((String) value).length()) : (String) value;
            System.out.println("taint " + operation + " " + marks);
        }
    }

    /**
     * The lines are joined with the platform separator so the contains check matches the child's
     * println output. The order must follow main's show calls.
     */
    private static final String EXPECTED = String.join(System.lineSeparator(),
            "taint substring .##",
            "taint concat ...##..",
            "taint upper ..##..",
            "taint plain -",
            "taint builder ....##..",
            "taint buffer ..##..",
            "taint arraycopy ##....",
            "taint copyOf ..#",
            "taint url .#.",
            "taint base64 ##......",
            "taint path ....#.",
            "taint joiner ...###.",
            "taint joined ..###");

    @Test
    void taintFollowsTheCharacters() throws Exception
    {
        final AgentRun run = AgentRun.run(App.class, Arrays.asList("-Doceanic.ControllerPresent=false"));
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains(EXPECTED), run.toString());
    }

    @Test
    void selfTestWrappersRunClean() throws Exception
    {
        // The self-tests and tracing must not change any result, so the same EXPECTED text is
        // required.
        final AgentRun run = AgentRun.run(App.class, Arrays.asList("-Doceanic.ControllerPresent=false",
                "-Doceanic.debug.bist=tainting,taintdata", "-Doceanic.debug.taint.trace=true"));
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains(EXPECTED), run.toString());
    }
}
