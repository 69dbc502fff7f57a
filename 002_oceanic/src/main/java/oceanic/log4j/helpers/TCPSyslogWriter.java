/*
 * A Writer that sends the bytes of each write call over one TCP socket, which is opened lazily and
 * reopened once per write after a failure. The synchronized write and close methods share the
 * socket and stream fields.
 */
package oceanic.log4j.helpers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Writes syslog messages to "tcp:host:port" over one TCP connection, opened on the first write
 * and opened again when a write fails.
 */
public class TCPSyslogWriter extends Writer {

    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    private final String host;
    private final int port;
    private Socket socket;
    private OutputStream out;

    public TCPSyslogWriter(String syslogHost) {
        final String hostPort = syslogHost.startsWith("tcp:") ? syslogHost.substring(4) : syslogHost;
        final int colon = hostPort.lastIndexOf(':');
        host = colon == -1 ? hostPort : hostPort.substring(0, colon);
        // The last colon splits host from port, so tcp:logs:1514 gives host logs and port 1514.
        // Without a colon the port is 514, and a non-numeric port throws NumberFormatException
        // from the constructor.
        port = colon == -1 ? 514 : Integer.parseInt(hostPort.substring(colon + 1));
    }

    @Override
    public synchronized void write(char[] buf, int off, int len) throws IOException {
        // Characters are encoded with the platform default charset.
        final byte[] bytes = new String(buf, off, len).getBytes();
        try {
            connect().write(bytes);
        } catch (IOException broken) {
            close();
            connect().write(bytes);
        }
        out.flush();
    }

    private OutputStream connect() throws IOException {
        if (socket == null) {
            final Socket opened = new Socket();
            opened.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            // The fields are set only after connect succeeds, so a failed connect leaves socket
            // null and the next write tries again.
            socket = opened;
            out = opened.getOutputStream();
        }
        return out;
    }

    /**
     * Does nothing because every write already flushes its own bytes.
     */
    @Override
    public void flush() {
    }

    @Override
    public synchronized void close() throws IOException {
        if (socket != null) {
            final Socket closing = socket;
            // The fields are cleared before closing, so the next connect opens a new socket even
            // if close throws.
            socket = null;
            out = null;
            closing.close();
        }
    }
}
