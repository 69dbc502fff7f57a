/*
 * Wraps an input stream object behind a dynamic ObjectProxy of java.io.InputStream. Each
 * @ObjectProxyMethod forwards to the same-named method of the wrapped stream through a
 * MegamorphicMethod named by descriptor. The three read variants pass their result to the shared
 * security handler, and the array variants also pass the buffer and range; the other methods
 * forward unchanged. isInstanceOfInputStreamProxy recognizes proxy instances by class name alone.
 */
package valvirel.core.security.io;

import java.io.IOException;
import java.util.regex.Pattern;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.logging.Log;
import valvirel.core.proxies.Namespace;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.ClassName;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Dynamic object proxy of the {@link java.io.InputStream} class.
 */
public class InputStreamProxy  extends ObjectProxy {

    /**
     * Matches names like valvirel.core.security.io.InputStreamProxy$Proxy7: a prefix of lowercase
     * letters and dots, then the class name and digits. An uppercase letter in the prefix, as in a
     * ServletInputStreamProxy$Proxy3 name, makes the match fail.
     */
    private static final Pattern PROXY_PATTERN = Pattern.compile("^([a-z.]+)InputStreamProxy\\$Proxy\\d+$");
    private static final ClassName JAVA_IO_INPUT_STREAM = ClassName.fromDotName("java.io.InputStream");

    /**
     * Held as Object and reached only through method accessors; ServletInputStreamProxy uses it
     * too.
     */
    protected final Object inputStream;
    protected final InputStreamAndReaderSecurityHandler securityHandler;

    public InputStreamProxy(Log log, Object is,
                            DeserialBackend deserialBackend,
                            SanitizationBackend sanitizationBackend) {
        this(log, is, JAVA_IO_INPUT_STREAM, deserialBackend, sanitizationBackend);
    }

    /**
     * Package-private so subclasses such as ServletInputStreamProxy can name a more specific
     * superclass. One handler is built here per proxy from the two backends.
     */
    InputStreamProxy(Log log, Object inputStream, ClassName superClass,
                     DeserialBackend deserialBackend, SanitizationBackend sanitizationBackend) {
        super(Namespace.of(inputStream), superClass);
        this.inputStream = inputStream;
        this.securityHandler = new InputStreamAndReaderSecurityHandler(deserialBackend, sanitizationBackend);
    }

    public static boolean isInstanceOfInputStreamProxy(Object obj) {
        if (obj == null)
            return false;

        String objClassName = obj.getClass().getName();
        return PROXY_PATTERN.matcher(objClassName).matches();
    }

    private static final MegamorphicMethod<Integer> READ = new MegamorphicMethod("java/io/InputStream.read()I");
    @ObjectProxyMethod
    public int read() throws IOException {
        // The single byte, or -1 at end of stream, is handed to the handler, and the handler's
        // value is what the caller gets.
        return securityHandler.handle(READ.invokeInt(inputStream));
    }

    private static final MegamorphicMethod<Integer> READ_BYTES = new MegamorphicMethod("java/io/InputStream.read([B)I");
    @ObjectProxyMethod
    public int read(byte[] bytes) throws IOException {
        // The whole array, 0 to bytes.length, is given as the range, which is all that
        // read(byte[]) can fill.
        return securityHandler.handle(READ_BYTES.invokeInt(inputStream, bytes), bytes, 0, bytes.length);
    }

    private static final MegamorphicMethod<Integer> READ_BYTES_OFF_LEN = new MegamorphicMethod("java/io/InputStream.read([BII)I");
    @ObjectProxyMethod
    public int read(byte[] bytes, int off, int len) throws IOException {
        // handle receives the count read first, then the caller's buffer, offset and length.
        return securityHandler.handle(READ_BYTES_OFF_LEN.invokeInt(inputStream, bytes, off, len), bytes, off, len);
    }

    private static final MegamorphicMethod<Integer> AVAILABLE = new MegamorphicMethod("java/io/InputStream.available()I");
    @ObjectProxyMethod
    public int available() throws IOException {
        return AVAILABLE.invokeInt(inputStream);
    }

    private static final MegamorphicMethod<Void> CLOSE = new MegamorphicMethod("java/io/InputStream.close()V");
    @ObjectProxyMethod
    public void close() throws IOException {
        CLOSE.invoke(inputStream);
    }

    private static final MegamorphicMethod<Void> MARK = new MegamorphicMethod("java/io/InputStream.mark(I)V");
    @ObjectProxyMethod
    public void mark(int readlimit) {
        MARK.invoke(inputStream, readlimit);
    }

    private static final MegamorphicMethod<Boolean> MARKSUPPORTED = new MegamorphicMethod("java/io/InputStream.markSupported()Z");
    @ObjectProxyMethod
    public boolean markSupported() {
        return MARKSUPPORTED.invokeBoolean(inputStream);
    }

    private static final MegamorphicMethod<Void> RESET = new MegamorphicMethod("java/io/InputStream.reset()V");
    @ObjectProxyMethod
    public void reset() throws IOException {
        RESET.invoke(inputStream);
    }

    private static final MegamorphicMethod<Long> SKIP = new MegamorphicMethod("java/io/InputStream.skip(J)J");
    @ObjectProxyMethod
    public long skip(long n) throws IOException {
        return SKIP.invokeLong(inputStream, n);
    }
}
