package valvirel.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * An application under the agent reading through the core's stream proxies gets the same data,
 * and the handler hands what is read to the deserialization and sanitization backends.
 */
class StreamProxyIT
{
    /** Each line: the proxy, what was read, what the backends made of it. */
    public static final class App
    {
        private static ClassLoader core;
        private static Object sanitization;

        public static void main(final String[] args) throws Exception
        {
            // As in TaintIT: the core loader is that of the trampoline's implementation.
            final Field impl = Class.forName("valvirel.core.trampolines.StringTrampoline").getDeclaredField("impl");
            impl.setAccessible(true);
            core = impl.get(null).getClass().getClassLoader();
            sanitization = Class.forName("valvirel.core.armr.sanitization.SanitizationBackend", true, core)
                    .getConstructor(UnaryOperator.class).newInstance((UnaryOperator<String>) line -> line.replace('\0', ' '));

            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes))
            {
                out.writeObject(Arrays.asList("a", 1));
            }
            Object deserial = backend();
            final InputStream in = (InputStream) proxy("InputStreamProxy", new ByteArrayInputStream(bytes.toByteArray()), deserial);
            System.out.println("stream " + new ObjectInputStream(in).readObject() + " " + in.read() + " " + call(deserial, "getFormat"));

            final String xml = "<!DOCTYPE r SYSTEM \"http://localhost/x.dtd\"><r>text</r>";
            deserial = backend();
            final Reader reader = (Reader) proxy("ReaderProxy", new StringReader(xml), deserial);
            final char[] chars = new char[40];
            final StringBuilder read = new StringBuilder().append((char) reader.read()).append(chars, 0, reader.read(chars, 0, 40));
            final CharBuffer rest = CharBuffer.allocate(64);
            final int n = reader.read(rest);
            read.append(rest.flip());
            final Object parsed = call(deserial, "getXML");
            System.out.println("reader " + read.toString().equals(xml) + " " + n + " " + reader.read(rest) + " "
                    + xml.equals(String.valueOf(parsed)) + " " + call(parsed, "isExternal"));

            deserial = backend();
            final BufferedReader lines = (BufferedReader) proxy("BufferedReaderProxy",
                    new BufferedReader(new StringReader("one\ntwo\0\nthree\nfour\n")), deserial);
            System.out.println("buffered " + (char) lines.read() + "|" + lines.readLine() + "|" + lines.readLine() + "|"
                    + lines.lines().collect(Collectors.toList()) + "|" + lines.readLine() + " " + call(deserial, "getFormat"));
        }

        private static Object backend() throws Exception
        {
            return Class.forName("valvirel.core.deserial.DeserialBackend", true, core).getConstructor().newInstance();
        }

        /** The proxy's generated implementation (no log, as in StreamProxyTest). */
        private static Object proxy(final String name, final Object target, final Object deserial) throws Exception
        {
            final Constructor<?> constructor = Class.forName("valvirel.core.security.io." + name, true, core).getConstructors()[0];
            final Object proxy = constructor.getParameterCount() == 4 ? constructor.newInstance(null, target, deserial, sanitization)
                    : constructor.newInstance(target, deserial, sanitization);
            return call(proxy, "getImpl");
        }

        private static Object call(final Object target, final String method) throws Exception
        {
            return target.getClass().getMethod(method).invoke(target);
        }
    }

    @Test
    void applicationReadsTheSameDataThroughTheHandler() throws Exception
    {
        final AgentRun run = AgentRun.run(App.class, Arrays.asList("-Doceanic.ControllerPresent=false"));
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains(String.join(System.lineSeparator(),
                "stream [a, 1] -1 JAVA_SERIALIZATION",
                "reader true 14 -1 true true",
                "buffered o|ne|two |[three, four]|null UNKNOWN")), run.toString());
    }
}
