/* Stand-in for log4j 1.2's API under oceanic.log4j: only the members the agent calls. */
package oceanic.log4j.helpers;

import java.io.IOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Sends each write as one UDP datagram to "host[:port]" (port 514 by default). */
public class SyslogWriter extends Writer {

    private InetAddress address;
    private int port = 514;
    private DatagramSocket socket;

    public SyslogWriter(String syslogHost) {
        String host = syslogHost;
        final int colon = syslogHost.lastIndexOf(':');
        if (colon != -1) {
            host = syslogHost.substring(0, colon);
            port = Integer.parseInt(syslogHost.substring(colon + 1));
        }
        try {
            address = InetAddress.getByName(host);
            socket = new DatagramSocket();
        } catch (IOException e) {
            System.err.println("log4j:ERROR Could not reach " + syslogHost + ". All logging will FAIL: " + e);
        }
    }

    @Override
    public void write(char[] buf, int off, int len) throws IOException {
        // This stub throws when it has no socket, so the wrapping QuietWriter reports the error;
        // log4j's SyslogWriter silently skips the send instead.
        if (socket == null)
            throw new IOException("no syslog socket");
        final byte[] bytes = new String(buf, off, len).getBytes();
        socket.send(new DatagramPacket(bytes, bytes.length, address, port));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        if (socket != null)
            socket.close();
    }
}
