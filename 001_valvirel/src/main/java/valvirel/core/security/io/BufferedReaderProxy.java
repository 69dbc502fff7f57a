/*
 * Proxies a BufferedReader: it inherits ReaderProxy's forwarding for the Reader methods and adds
 * readLine and lines. Each of these calls the wrapped reader and hands the result to the security
 * handler before returning it.
 */
package valvirel.core.security.io;

import java.io.BufferedReader;
import java.io.IOException;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.ClassName;
import valvirel.core.utils.MegamorphicMethod;

public class BufferedReaderProxy extends ReaderProxy {

    private static final ClassName JAVA_IO_BUFFERED_READER = ClassName.fromDotName("java.io.BufferedReader");

    public BufferedReaderProxy(BufferedReader reader,
                               DeserialBackend deserialBackend,
                               SanitizationBackend sanitizationBackend) {
        this(reader, JAVA_IO_BUFFERED_READER, deserialBackend, sanitizationBackend);
    }

    /**
     * Reached only through the public constructor, which supplies java.io.BufferedReader as the
     * superclass name.
     */
    private BufferedReaderProxy(BufferedReader reader, ClassName superClass,
                                DeserialBackend deserialBackend,
                                SanitizationBackend sanitizationBackend) {
        super(reader, superClass, deserialBackend, sanitizationBackend);
    }

    private static final MegamorphicMethod<String> READLINE = new MegamorphicMethod("java/io/BufferedReader.readLine()Ljava/lang/String;");
    @ObjectProxyMethod("readLine()Ljava/lang/String;")
    public String readLine() throws IOException {
        String line = READLINE.invokeString(reader);
        // The line may be null at end of stream; it goes to handleLine, and the caller receives
        // handleLine's result, not the raw line.
        return securityHandler.handleLine(line);
    }


    private static final MegamorphicMethod<Object> LINES = new MegamorphicMethod("java/io/BufferedReader.lines()Ljava/util/stream/Stream;");
    @ObjectProxyMethod("lines()Ljava/util/stream/Stream;")
    public Object lines() throws IOException {
        // The stream is held as Object, so handleLines receives and returns it untyped.
        Object lines = LINES.invoke(reader);
        return securityHandler.handleLines(lines);
    }
}
