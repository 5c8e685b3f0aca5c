/*
 * Stand-in for the servers the app talks to: one HTTPS server on 127.0.0.1:443 that picks its part
 * by the Host header. The JVM reaches it through stubs/hosts (jdk.net.hosts.file) and trusts its
 * certificate through stubs/trust.p12 (javax.net.ssl.trustStore).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start loads stubs/server.p12 into a TLS context and maps each Host name to a Part. One handler
 * then serves every path: it strips any port from the Host header and dispatches to the matching
 * Part, and a second call to start returns early. If a Part throws, the exception is only printed
 * and the exchange is closed, so the client gets no status.
 */
public final class StubServer {
    public interface Part { void handle(HttpExchange exchange) throws Exception; }

    /** The folder the update host serves; a run or a test fills it. */
    public static volatile Path updates = Path.of(System.getProperty("stub.updates", "stubs/data/updates"));
    /** Told the address of each APK the update host serves, before it is sent. */
    public static volatile Served served = url -> {};
    public interface Served { void apk(String url) throws Exception; }
    private static final Map<String, Part> PARTS = new HashMap<>();
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/server.p12")) { keys.load(input, "stubpass".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "stubpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        PARTS.put("updates.example", StubServer::file);
        PARTS.put("zfilm-hd.day", new SiteHost(Path.of("stubs/data/site")));
        PARTS.put("history.example", new AccountHost());
        PARTS.put("distribrey.com", new AdHost());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 32);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try (exchange) {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
                Part part = PARTS.get(host.toLowerCase(Locale.ROOT));
                if (part == null) send(exchange, 404, "text/plain", "unknown host");
                else part.handle(exchange);
            } catch (Exception error) {
                error.printStackTrace();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** The update host: manifests and APK files straight from the data folder. */
    private static void file(HttpExchange exchange) throws Exception {
        Path root = updates.toAbsolutePath().normalize();
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) { send(exchange, 404, "text/plain", "not found"); return; }
        boolean manifest = file.toString().endsWith(".json");
        if (!manifest) served.apk("https://updates.example" + exchange.getRequestURI().getPath());
        send(exchange, 200, manifest ? "application/json" : "application/vnd.android.package-archive", Files.readAllBytes(file));
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws Exception {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
