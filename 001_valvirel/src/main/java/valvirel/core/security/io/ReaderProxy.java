/*
 * Wraps a reader object behind a dynamic ObjectProxy of java.io.Reader, or of a narrower class
 * name supplied by a subclass such as BufferedReaderProxy. Each @ObjectProxyMethod calls the
 * matching Reader method on the wrapped object through a MegamorphicMethod named by descriptor.
 * The read variants give their result, and the buffer or range they filled, to one
 * InputStreamAndReaderSecurityHandler created per proxy. isInstanceOfReaderProxy tells proxy
 * instances apart by class name.
 */
package valvirel.core.security.io;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.regex.Pattern;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.proxies.Namespace;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.ClassName;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Proxy of java.io.Reader. All reads pass through the security handler, and the
 * other methods forward directly.
 */
public class ReaderProxy extends ObjectProxy {

    /**
     * Matches names like valvirel.core.security.io.ReaderProxy$Proxy2. The prefix allows only
     * lowercase letters and dots, so a BufferedReaderProxy$Proxy2 name does not match.
     */
    private static final Pattern PROXY_PATTERN = Pattern.compile("^([a-z.]+)ReaderProxy\\$Proxy\\d+$");
    private static final ClassName JAVA_IO_READER = ClassName.fromDotName("java.io.Reader");

    /**
     * Held as Object and reached only through MegamorphicMethod calls; BufferedReaderProxy reads
     * it directly.
     */
    protected final Object reader;
    protected final InputStreamAndReaderSecurityHandler securityHandler;

    public ReaderProxy(Object reader,
                       DeserialBackend deserialBackend,
                       SanitizationBackend sanitizationBackend) {
        this(reader, JAVA_IO_READER, deserialBackend, sanitizationBackend);
    }

    /**
     * Package-private entry for subclasses that proxy a narrower Reader type, such as
     * BufferedReaderProxy; the public constructor uses java.io.Reader.
     */
    ReaderProxy(Object reader, ClassName superClass,
                DeserialBackend deserialBackend, SanitizationBackend sanitizationBackend) {
        super(Namespace.of(reader), superClass);
        this.reader = reader;
        this.securityHandler = new InputStreamAndReaderSecurityHandler(deserialBackend, sanitizationBackend);
    }

    /**
     * Null gives false; otherwise only the runtime class name is tested, with no instanceof check.
     */
    public static boolean isInstanceOfReaderProxy(Object obj) {
        if (obj == null)
            return false;

        String objClassName = obj.getClass().getName();
        return PROXY_PATTERN.matcher(objClassName).matches();
    }

    private static final MegamorphicMethod<Integer> READ = new MegamorphicMethod("java/io/Reader.read()I");
    @ObjectProxyMethod
    public int read() throws IOException {
        return securityHandler.handle(READ.invokeInt(reader));
    }

    private static final MegamorphicMethod<Integer> READ_CHARBUFFER = new MegamorphicMethod("java/io/Reader.read(Ljava/nio/CharBuffer;)I");
    /**
     * The annotation gives the CharBuffer descriptor while the Java parameter is declared Object.
     * The cast below assumes the target is a CharBuffer and throws ClassCastException for any
     * other type.
     */
    @ObjectProxyMethod("read(Ljava/nio/CharBuffer;)I")
    public int read(Object target) throws IOException {
        return securityHandler.handle(READ_CHARBUFFER.invokeInt(reader, target), (CharBuffer) target);
    }

    private static final MegamorphicMethod<Integer> READ_CHARS = new MegamorphicMethod("java/io/Reader.read([C)I");
    @ObjectProxyMethod
    public int read(char[] chars) throws IOException {
        // The range 0 to chars.length covers everything read(char[]) may fill.
        return securityHandler.handle(READ_CHARS.invokeInt(reader, chars), chars, 0, chars.length);
    }

    private static final MegamorphicMethod<Integer> READ_CHARS_OFF_LEN = new MegamorphicMethod("java/io/Reader.read([CII)I");
    @ObjectProxyMethod
    public int read(char[] cbuf, int off, int len) throws IOException {
        // handle gets the char count first, which is -1 at end of stream, then the caller's buffer
        // and range.
        return securityHandler.handle(READ_CHARS_OFF_LEN.invokeInt(reader, cbuf, off, len), cbuf, off, len);
    }

    private static final MegamorphicMethod<Void> CLOSE = new MegamorphicMethod("java/io/Reader.close()V");
    @ObjectProxyMethod
    public void close() throws IOException {
        CLOSE.invoke(reader);
    }

    private static final MegamorphicMethod<Void> MARK = new MegamorphicMethod("java/io/Reader.mark(I)V");
    @ObjectProxyMethod
    public void mark(int readAheadLimit) throws IOException {
        MARK.invoke(reader, readAheadLimit);
    }

    private static final MegamorphicMethod<Boolean> MARKSUPPORTED = new MegamorphicMethod("java/io/Reader.markSupported()Z");
    @ObjectProxyMethod
    public boolean markSupported() {
        return MARKSUPPORTED.invokeBoolean(reader);
    }

    private static final MegamorphicMethod<Boolean> READY = new MegamorphicMethod("java/io/Reader.ready()Z");
    @ObjectProxyMethod
    public boolean ready() throws IOException {
        // Forwards without the handler, since ready reads no characters.
        return READY.invokeBoolean(reader);
    }

    private static final MegamorphicMethod<Void> RESET = new MegamorphicMethod("java/io/Reader.reset()V");
    @ObjectProxyMethod
    public void reset() throws IOException {
        RESET.invoke(reader);
    }

    private static final MegamorphicMethod<Long> SKIP = new MegamorphicMethod("java/io/Reader.skip(J)J");
    @ObjectProxyMethod
    public long skip(long n) throws IOException {
        return SKIP.invokeLong(reader, n);
    }
}
