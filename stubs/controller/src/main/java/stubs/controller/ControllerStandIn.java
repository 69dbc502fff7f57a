/*
 * STAND-IN, not part of the agent: a small controller (portal) and Elasticsearch server for tests
 * and local runs, since the real servers can't be had. It listens on loopback only, serves the
 * routes the agent calls (register, status, config, rules, /events/2, /api_discovery/1, and the
 * Elasticsearch bulk API), answers as the agent's response handlers expect, and keeps every
 * request it is sent: in memory, at GET /_stand-in/records, and optionally in a records file. The
 * config it serves holds the properties of an optional properties file; POST /_stand-in/discovery
 * requests an API discovery in the next status answer.
 *
 * Start: java -cp stubs-controller-1.0.0.jar stubs.controller.ControllerStandIn <port> [rules file] [records file] [config properties file]
 * (HTTPS instead of HTTP with -Dstandin.keystore=<PKCS12/JKS file> -Dstandin.keystore.password=<pw>).
 * Point the agent at it with oceanic.ControllerHost=127.0.0.1, oceanic.ControllerPort=<port>,
 * oceanic.ElasticsearchHost=127.0.0.1, oceanic.ElasticsearchPort=<port> (and *Secure=false for HTTP).
 */
package stubs.controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ControllerStandIn implements AutoCloseable {

    /** One request as received; the body is decompressed when it was sent gzip-encoded. */
    public record Record(String method, String path, Map<String, String> headers, String body) {
    }

    private static final Pattern LEGACY_NODE = Pattern.compile("/api/nodes/([^/]+)/.*");
    private static final Pattern RULES = Pattern.compile("/api/files/jvc\\.rules\\?nodeId=(.+)|/api/2/agents/file/jvc\\.rules");

    private final HttpServer server;
    private final File recordsFile;
    private final List<Record> records = new CopyOnWriteArrayList<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Integer> deliveredRules = new ConcurrentHashMap<>();
    private final AtomicInteger nodeNumber = new AtomicInteger();
    private volatile String rules = "";
    private volatile int rulesVersion = 1;
    private volatile String config = "{}";
    private volatile boolean discoveryRequested;

    private ControllerStandIn(final HttpServer server, final File recordsFile) {
        this.server = server;
        this.recordsFile = recordsFile;
        server.createContext("/", this::handle);
        server.start();
    }

    /** Plain HTTP on 127.0.0.1; port 0 picks a free one. */
    public static ControllerStandIn start(final int port, final File recordsFile) throws IOException {
        return new ControllerStandIn(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), recordsFile);
    }

    /** HTTPS on 127.0.0.1 with the key and certificate in the key store. */
    public static ControllerStandIn startSecure(final int port, final File keyStore, final String password, final File recordsFile)
            throws Exception {
        final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password.toCharArray());
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return new ControllerStandIn(server, recordsFile);
    }

    public static void main(final String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final File records = args.length > 2 ? new File(args[2]) : null;
        final String keyStore = System.getProperty("standin.keystore");
        final ControllerStandIn standIn = keyStore == null ? start(port, records)
                : startSecure(port, new File(keyStore), System.getProperty("standin.keystore.password", ""), records);
        if (args.length > 1) {
            standIn.setRules(Files.readString(new File(args[1]).toPath()));
        }
        if (args.length > 3) {
            final Properties config = new Properties();
            try (InputStream in = new FileInputStream(args[3])) {
                config.load(in);
            }
            standIn.setConfig(config);
        }
        System.out.println("Controller and Elasticsearch stand-in listening on 127.0.0.1:" + standIn.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Record> records() {
        return new ArrayList<>(records);
    }

    /** New rules: every node is told to download them again. */
    public void setRules(final String rules) {
        this.rules = rules;
        rulesVersion++;
    }

    /** The properties the config route serves from now on (prefixed keys, e.g. oceanic.rules.poll). */
    public void setConfig(final Properties properties) {
        final StringBuilder json = new StringBuilder();
        for (final String key : properties.stringPropertyNames()) {
            json.append(json.length() == 0 ? "" : ",").append(quote(key)).append(':').append(quote(properties.getProperty(key)));
        }
        config = "{" + json + "}";
    }

    private static String quote(final String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final String method = exchange.getRequestMethod();
            final String path = exchange.getRequestURI().toString();
            if (path.equals("/_stand-in/records")) {
                final StringBuilder text = new StringBuilder();
                for (final Record record : records) {
                    text.append(line(record));
                }
                reply(exchange, 200, text.toString());
                return;
            }
            if (method.equals("POST") && path.equals("/_stand-in/discovery")) {
                discoveryRequested = true;
                reply(exchange, 200, "");
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
            final Record record = new Record(method, path, headers, new String(body, StandardCharsets.UTF_8));
            records.add(record);
            if (recordsFile != null) {
                Files.writeString(recordsFile.toPath(), line(record), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            answer(exchange, record);
        }
    }

    private static String line(final Record record) {
        return record.method() + " " + record.path() + "\t" + record.body().replace("\n", "\\n") + "\n";
    }

    private void answer(final HttpExchange exchange, final Record request) throws IOException {
        final String method = request.method();
        final String path = request.path();
        if (method.equals("POST") && (path.equals("/api/nodes") || path.equals("/api/2/agents"))) {
            final String node = "node-" + nodeNumber.incrementAndGet();
            passwords.put(node, "pw-" + node);
            reply(exchange, 200, "{\"nodeId\":\"" + node + "\",\"password\":\"pw-" + node + "\"}");
        } else if (method.equals("PUT") && path.endsWith("/status")) {
            final String node = node(request);
            if (node == null) {
                reply(exchange, 404, "");
            } else if (!passwords.get(node).equals(password(request))) {
                reply(exchange, 401, "");
            } else {
                reply(exchange, 200, "{\"status\":\"AUTHORIZED\",\"configurationRefreshRequired\":"
                        + (deliveredRules.getOrDefault(node, 0) != rulesVersion) + ",\"apiDiscoveryRequested\":" + discoveryRequested + "}");
                discoveryRequested = false;
            }
        } else if (method.equals("GET") && path.endsWith("/config")) {
            reply(exchange, node(request) == null ? 404 : 200, "{\"properties\":" + config + "}");
        } else if (method.equals("GET") && RULES.matcher(path).matches()) {
            final String node = node(request);
            if (node != null) {
                deliveredRules.put(node, rulesVersion);
            }
            reply(exchange, node == null ? 404 : 200, rules);
        } else if (path.equals("/events/2")) {
            reply(exchange, 200, "{\"received\":" + count(request.body(), "\"@timestamp\"") + "}");
        } else if (method.equals("POST") && path.equals("/api_discovery/1")) {
            reply(exchange, 200, "{}");
        } else if (method.equals("POST") && path.endsWith("/_bulk")) {
            final StringBuilder items = new StringBuilder();
            // One item is built per "@timestamp" occurrence in the body, so a document without
            // that field gets none; Elasticsearch answers with one item per action line.
            for (int i = count(request.body(), "\"@timestamp\""); i > 0; i--) {
                items.append(items.length() == 0 ? "" : ",").append("{\"index\":{\"status\":201}}");
            }
            // took is fixed at 1 and each item holds only status 201, while Elasticsearch reports
            // elapsed milliseconds and gives each item its index, id and result too.
            reply(exchange, 200, "{\"took\":1,\"errors\":false,\"items\":[" + items + "]}");
        } else if (method.equals("HEAD") && path.equals("/")) {
            reply(exchange, 200, "");
        } else {
            reply(exchange, 404, "");
        }
    }

    /** The node a request is for: from the legacy path or query, else from X-WTK-Auth; null if unknown. */
    private String node(final Record request) {
        final Matcher legacy = LEGACY_NODE.matcher(request.path());
        final Matcher rulesRoute = RULES.matcher(request.path());
        String node = legacy.matches() ? legacy.group(1) : rulesRoute.matches() && rulesRoute.group(1) != null ? rulesRoute.group(1) : null;
        if (node == null && request.headers().get("X-WTK-Auth") != null) {
            node = auth(request)[0];
        }
        return node != null && passwords.containsKey(node) ? node : null;
    }

    private static String password(final Record request) {
        return request.headers().get("X-WTK-Auth") == null ? null : auth(request)[1];
    }

    private static String[] auth(final Record request) {
        final String decoded = new String(Base64.getDecoder().decode(request.headers().get("X-WTK-Auth")), StandardCharsets.UTF_8);
        final int colon = decoded.indexOf(':');
        return colon < 0 ? new String[] { decoded, "" } : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
    }

    private static int count(final String text, final String part) {
        int count = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            count++;
        }
        return count;
    }

    private static void reply(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        final boolean empty = bytes.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
