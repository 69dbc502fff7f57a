package valvirel.core.security.io;

import java.nio.CharBuffer;
import java.util.stream.Stream;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;

/**
 * Sees what an application reads through a stream or reader proxy. Everything read goes to the
 * deserialization backend; lines also pass through the sanitization backend. Each method returns
 * what the caller should see.
 */
final class InputStreamAndReaderSecurityHandler {

    private final DeserialBackend deserialBackend;
    private final SanitizationBackend sanitizationBackend;

    InputStreamAndReaderSecurityHandler(DeserialBackend deserialBackend, SanitizationBackend sanitizationBackend) {
        this.deserialBackend = deserialBackend;
        this.sanitizationBackend = sanitizationBackend;
    }

    int handle(int b) {
        deserialBackend.inspect(b);
        return b;
    }

    int handle(int n, byte[] b, int off, int len) {
        if (n > 0) {
            deserialBackend.inspect(b, off, n);
        }
        return n;
    }

    int handle(int n, char[] c, int off, int len) {
        if (n > 0) {
            deserialBackend.inspect(CharBuffer.wrap(c, off, n));
        }
        return n;
    }

    /**
     * The n chars just read end at the buffer's position.
     */
    int handle(int n, CharBuffer target) {
        if (n > 0) {
            deserialBackend.inspect(target.duplicate().flip().position(target.position() - n));
        }
        return n;
    }

    int handleLine(int n, byte[] b, int off, int len) {
        return handle(n, b, off, len);
    }

    String handleLine(String line) {
        if (line != null) {
            deserialBackend.inspect(line);
            deserialBackend.inspect('\n');
        }
        return sanitizationBackend.sanitize(line);
    }

    @SuppressWarnings("unchecked")
    Object handleLines(Object lines) {
        return ((Stream<String>) lines).map(this::handleLine);
    }
}
