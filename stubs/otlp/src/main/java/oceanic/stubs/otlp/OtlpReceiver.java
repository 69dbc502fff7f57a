/*
 * Stand-in for an OpenTelemetry collector: a small OTLP/HTTP receiver (JDK HttpServer) on
 * 127.0.0.1 that answers every POST with 200 and an empty message and records each request body
 * by path (/v1/metrics, /v1/logs, /v1/traces, ...). Bodies are kept as sent (protobuf).
 * Run alone: java oceanic.stubs.otlp.OtlpReceiver [port], which prints each request.
 */
package oceanic.stubs.otlp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class OtlpReceiver implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, List<byte[]>> requests = new HashMap<>();
    private final boolean print;

    private OtlpReceiver(final int port, final boolean print) throws IOException {
        this.print = print;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a receiver on a free loopback port. */
    public static OtlpReceiver start() throws IOException {
        return new OtlpReceiver(0, false);
    }

    /** The base endpoint, e.g. http://127.0.0.1:4318, to which the exporters add /v1/... */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Waits up to the timeout for a body on the path containing the text (as UTF-8); true when one came. */
    public synchronized boolean await(final String path, final String text, final long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        // ISO-8859-1 maps bytes to chars one to one, so the protobuf's UTF-8 strings are found as such
        final String wanted = new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        while (true) {
            for (byte[] body : requests.getOrDefault(path, new ArrayList<>()))
                if (new String(body, StandardCharsets.ISO_8859_1).contains(wanted))
                    return true;
            final long left = end - System.currentTimeMillis();
            if (left <= 0)
                return false;
            wait(left);
        }
    }

    /** All paths that received something. */
    public synchronized List<String> getPaths() {
        return new ArrayList<>(requests.keySet());
    }

    private void handle(final HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        final String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
            notifyAll();
        }
        if (print)
            System.out.println(exchange.getRequestMethod() + " " + path + " " + body.length + " bytes");
        exchange.getResponseHeaders().add("Content-Type", "application/x-protobuf");
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        final OtlpReceiver receiver = new OtlpReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 4318, true);
        System.out.println("OTLP receiver stand-in at " + receiver.getEndpoint());
    }
}
