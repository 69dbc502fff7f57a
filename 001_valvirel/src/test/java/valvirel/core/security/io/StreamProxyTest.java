/*
 * Wraps a byte stream, a reader and a buffered reader in the io proxies and reads through each
 * proxy's implementation. Each proxy is built from a DeserialBackend, which notes what passes
 * through, and a SanitizationBackend, which maps lines. With the identity sanitizer the content
 * must come back unchanged, while the backend reports the format it saw or the XML it captured.
 * The third test uses a sanitizer that turns NUL into a space, to show that lines from a buffered
 * reader go through it.
 */
package valvirel.core.security.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.utils.ClassName;

class StreamProxyTest {

    private final DeserialBackend deserial = new DeserialBackend();
    /**
     * The identity mapping means any change in what is read would come from the proxy itself.
     */
    private final SanitizationBackend unchanged = new SanitizationBackend(line -> line);

    @Test
    void byteStreamIsReadUnchangedThroughTheHandler() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(Arrays.asList("a", 1));
        }
        InputStreamProxy proxy = new InputStreamProxy(null, new ByteArrayInputStream(bytes.toByteArray()), deserial, unchanged);
        InputStream in = (InputStream) proxy.getImpl();
        assertTrue(InputStreamProxy.isInstanceOfInputStreamProxy(in));
        byte[] header = new byte[4];
        // Only the four header bytes are read before the format is checked, so Java serialization
        // must be recognized from those bytes alone.
        assertEquals(4, in.read(header));
        assertEquals(DeserialBackend.Format.JAVA_SERIALIZATION, deserial.getFormat());
        // The header bytes already taken are put back in front of the rest of the proxy stream, so
        // the object can only be rebuilt if the proxy passed every remaining byte unchanged.
        assertEquals(Arrays.asList("a", 1), new ObjectInputStream(new SequenceInputStream(new ByteArrayInputStream(header), in)).readObject());
        assertEquals(-1, in.read());
        // A servlet stream proxy of the same type gets an implementation of its own.
        Object servlet = new ServletInputStreamProxy(null, new ByteArrayInputStream(header), deserial, unchanged,
                null, ClassName.fromDotName("java.io.InputStream")).getImpl();
        assertFalse(InputStreamProxy.isInstanceOfInputStreamProxy(servlet));
    }

    @Test
    void readerIsReadUnchangedThroughTheHandler() throws Exception {
        String xml = "<!DOCTYPE r SYSTEM \"http://localhost/x.dtd\"><r>text</r>";
        Reader reader = (Reader) new ReaderProxy(new StringReader(xml), deserial, unchanged).getImpl();
        char[] chars = new char[64];
        // Three read overloads are used in turn: one char, then 40 chars into the array at offset
        // 1, then a CharBuffer. After 1 + 40 chars, the buffer read must return the remaining
        // xml.length() - 41.
        StringBuilder read = new StringBuilder().append((char) reader.read());
        read.append(chars, 1, reader.read(chars, 1, 40));
        CharBuffer rest = CharBuffer.allocate(64);
        int n = reader.read(rest);
        read.append(rest.flip());
        assertEquals(xml, read.toString());
        assertEquals(xml.length() - 41, n);
        assertEquals(-1, reader.read(rest));
        // The captured XML is the whole document, joined from all three reads, and is marked
        // external because of its SYSTEM DTD.
        assertEquals(xml, deserial.getXML().toString());
        assertTrue(deserial.getXML().isExternal());
    }

    @Test
    void bufferedReaderLinesPassThroughTheSanitizer() throws Exception {
        SanitizationBackend sanitization = new SanitizationBackend(line -> line.replace('\0', ' '));
        BufferedReader reader = (BufferedReader) new BufferedReaderProxy(
                new BufferedReader(new StringReader("one\ntwo\0\nthree\nfour\n")), deserial, sanitization).getImpl();
        // read() takes the first char of the line and readLine() returns the rest, "ne", so a line
        // that was partly read is still handed over.
        assertEquals('o', reader.read());
        assertEquals("ne", reader.readLine());
        assertEquals("two ", reader.readLine());
        // lines() also goes through the sanitizer and carries on from where readLine() stopped.
        List<String> lines = reader.lines().collect(Collectors.toList());
        assertEquals(Arrays.asList("three", "four"), lines);
        assertNull(reader.readLine());
        // Plain text lines leave the format UNKNOWN.
        assertEquals(DeserialBackend.Format.UNKNOWN, deserial.getFormat());
    }
}
