// Stands in for the operator's HTTPS API (balance, rates, config): a JDK HttpsServer on 127.0.0.1
// serving the data files in stubs/operator/data with the localhost leaf from operator.p12.
package stubs.operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OperatorServer {
    public static final String P12_PASSWORD = "changeit";
    public static final String BASE_PLACEHOLDER = "@BASE_URL@";

    private final HttpsServer server;
    private final ExecutorService pool;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    private OperatorServer(HttpsServer server, ExecutorService pool) {
        this.server = server;
        this.pool = pool;
    }

    public static OperatorServer start() {
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "operator-stub");
                t.setDaemon(true);
                return t;
            });
            OperatorServer o = new OperatorServer(s, pool);
            s.createContext("/", o::handle);
            s.setExecutor(pool);
            s.start();
            return o;
        } catch (Exception e) {
            throw new IllegalStateException("operator stub failed to start", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://localhost:" + port();
    }

    /** Requests seen for a path such as "/getbalance/", "/rates.json", "/config.json". */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static String configJson(String baseUrl) {
        return text("operator-config.json").replace(BASE_PLACEHOLDER, baseUrl);
    }

    public static String ratesJson() {
        return text("operator-rates.json");
    }

    /** Balance text for a user ("25.50"), or null for an unknown account. */
    public static String balance(String user) {
        try {
            Properties p = new Properties();
            p.load(new StringReader(text("operator-balances.properties")));
            return p.getProperty(user);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Every request is counted, refused and unknown paths included, keyed by its path without
        // the query.
        hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        int code = 200;
        String type = "application/json";
        String body;
        // Only the method, the path and the u query parameter choose the answer; no header,
        // credential or body is read.
        if (!"GET".equals(ex.getRequestMethod())) {
            code = 405;
            type = "text/plain";
            body = "method not allowed";
        } else if (path.equals("/getbalance/") || path.equals("/getbalance")) {
            type = "text/plain";
            // A missing u parameter looks up the empty name, which gives 404 unless the balances
            // file has an empty key.
            body = balance(query(ex.getRequestURI().getRawQuery(), "u"));
            if (body == null) {
                code = 404;
                body = "unknown account";
            }
        } else if (path.equals("/rates.json")) {
            body = ratesJson();
        } else if (path.equals("/config.json")) {
            // The fixed data file is served with its placeholder set to this server's own URL, so
            // a config refreshed from here keeps pointing the app at this server.
            body = configJson(baseUrl());
        } else {
            code = 404;
            type = "text/plain";
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (var out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String query(String raw, String name) {
        if (raw == null) return "";
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            if (k.equals(name)) return URLDecoder.decode(eq < 0 ? "" : part.substring(eq + 1), StandardCharsets.UTF_8).trim();
        }
        return "";
    }

    // The TLS engine is the first provider's: under Robolectric that is Conscrypt, and SunJSSE's
    // engine would fail there (its EC group setup asks Conscrypt for curves it lacks).
    private static SSLContext sslContext() throws Exception {
        char[] pw = P12_PASSWORD.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = open("operator.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // Leading "//" comment lines in the data files are dropped.
    private static String text(String name) {
        try (InputStream in = open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("^(\\s*//[^\n]*\n)+", "");
        } catch (IOException e) {
            throw new IllegalStateException("operator stub data " + name, e);
        }
    }

    // From the test class path, else from stubs/operator/data under the working directory.
    private static InputStream open(String name) throws IOException {
        InputStream in = OperatorServer.class.getResourceAsStream("/" + name);
        return in != null ? in : new FileInputStream(new File("stubs/operator/data", name));
    }
}
