package oceanic.connectivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/** How a request body is encoded on the wire, with its Content-Encoding header value. */
public enum ContentEncoder {
    GZIP("gzip") {
        @Override
        public byte[] encode(final byte[] body) throws IOException {
            final ByteArrayOutputStream out = new ByteArrayOutputStream(body.length / 4 + 64);
            final GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(body);
            gzip.close();
            return out.toByteArray();
        }
    },
    NO_ENCODING(null) {
        @Override
        public byte[] encode(final byte[] body) {
            return body;
        }
    };

    private final String headerValue;

    ContentEncoder(final String headerValue) {
        this.headerValue = headerValue;
    }

    /** Null when no Content-Encoding header is sent. */
    public String headerValue() {
        return headerValue;
    }

    public abstract byte[] encode(byte[] body) throws IOException;
}
