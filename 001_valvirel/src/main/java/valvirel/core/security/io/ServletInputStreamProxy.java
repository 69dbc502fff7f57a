/*
 * InputStreamProxy for a servlet input stream whose class name is given at construction, adding
 * the servlet-specific read, state and listener methods. These calls use method accessors fetched
 * from ServletInputStreamAccessor on each call, unlike the static MegamorphicMethod fields of the
 * parent. Only readLine passes its result through the security handler.
 */
package valvirel.core.security.io;

import java.io.IOException;
import java.io.InputStream;

import valvirel.core.accessors.ServletInputStreamAccessor;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.logging.Log;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.ClassName;

public class ServletInputStreamProxy extends InputStreamProxy {

    private final ServletInputStreamAccessor servletInputStreamAccessor;

    public ServletInputStreamProxy(Log log, InputStream is,
                                   DeserialBackend deserialBackend,
                                   SanitizationBackend sanitizationBackend,
                                   ServletInputStreamAccessor servletInputStreamAccessor,
                                   ClassName servletInputStream) {
        // The servletInputStream name becomes the proxy's superclass name in place of
        // java.io.InputStream.
        super(log, is, servletInputStream, deserialBackend, sanitizationBackend);
        this.servletInputStreamAccessor = servletInputStreamAccessor;
    }

    @ObjectProxyMethod
    public int readLine(byte[] bytes, int off, int len) throws IOException {
        int numBytesRead = servletInputStreamAccessor
                .getServletInputStream_readLine()
                .invokeInt(inputStream, bytes, off, len);
        // handleLine gets the byte count, which the servlet contract makes -1 at end of stream,
        // along with the caller's buffer range.
        return securityHandler.handleLine(numBytesRead, bytes, off, len);
    }

    @ObjectProxyMethod
    public boolean isFinished() {
        return servletInputStreamAccessor
                .getServletInputStream_isFinished()
                .invokeBoolean(inputStream);
    }

    @ObjectProxyMethod
    public boolean isReady() {
        return servletInputStreamAccessor
                .getServletInputStream_isReady()
                .invokeBoolean(inputStream);
    }

    /**
     * Both descriptors are listed so the proxy method matches both the jakarta and the javax
     * ReadListener types; the listener is forwarded untyped.
     */
    @ObjectProxyMethod({
        "setReadListener(Ljakarta/servlet/ReadListener;)V",
        "setReadListener(Ljavax/servlet/ReadListener;)V"
    })
    public void setReadListener(Object readListener) {
        servletInputStreamAccessor
                .getServletInputStream_setReadListener()
                .invoke(inputStream, readListener);
    }
}
