/*
 * Stand-in for the Fenritro shopping app's backend: the POST, form-encoded endpoints at
 * http(s)://<host>/webservice/category/<endpoint> (hosts shop.example, api.example, app.example,
 * fenritro.example, service.example, app-backend.example), answering JSON with status "0"/"1"/"2",
 * plus the product and banner images under /uploads/<file>.
 *
 * It keeps real state (users, carts, orders, stock, OTPs, wallet ...) in memory, seeded from
 * stubs/backend/seed.json, and serves images from stubs/backend/images/. It runs on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1; the app reaches it through the JVM proxy setting
 * (http.proxyHost/http.proxyPort), so requests arrive in absolute form and are routed by path only.
 * No SMS goes out: an issued OTP is printed ("OTP for <mobile>: <code>") and readable through lastOtp.
 *
 * Standalone: see README.md (main takes the port, default 8080).
 */
package fenritro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    public static final String DEFAULT_SEED = "stubs/backend/seed.json";
    private static final String API_PREFIX = "/webservice/category/";

    private final HttpServer http;
    private final Api api;
    private final File images;
    private final Map<String, String> schemes = new ConcurrentHashMap<>();

    private BackendServer(int port, File seed) throws IOException {
        Store store = new Store(seed);
        api = new Api(store);
        images = new File(seed.getAbsoluteFile().getParentFile(), "images");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the stand-in on a loopback port (0 = a free one) with the seed at stubs/backend/seed.json. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port, new File(DEFAULT_SEED));
        } catch (IOException e) {
            throw new IllegalStateException("cannot start backend stand-in on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The OTP last issued for this mobile number, or null (no SMS is sent; tests read it here). */
    public String lastOtp(String mobile) {
        return api.lastOtp(mobile);
    }

    /** The scheme ("http" or "https", from X-Forwarded-Proto) of the last request to this endpoint, or null. */
    public String scheme(String endpoint) {
        return schemes.get(endpoint);
    }

    /** Runs one endpoint in-process, with the same answer an HTTP call would get. */
    public JSONObject call(String endpoint, Map<String, String> params) {
        return api.call(endpoint, params);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = start(port);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.port() + API_PREFIX + "<endpoint>");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path == null) path = "/";
            int at = path.indexOf(API_PREFIX);
            if (at >= 0) {
                String endpoint = path.substring(at + API_PREFIX.length());
                if (endpoint.endsWith("/")) endpoint = endpoint.substring(0, endpoint.length() - 1);
                endpoint = endpoint.substring(endpoint.lastIndexOf('/') + 1);
                Map<String, String> params = new LinkedHashMap<>();
                parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
                String proto = ex.getRequestHeaders().getFirst("X-Forwarded-Proto");
                if (proto == null) proto = "http";
                schemes.put(endpoint, proto);
                JSONObject answer;
                try {
                    answer = api.call(endpoint, params);
                } catch (RuntimeException e) {
                    System.out.println("stand-in: " + endpoint + " failed: " + e);
                    answer = Store.obj("status", "0");
                }
                System.out.println("stand-in: " + ex.getRequestMethod() + " " + proto + "://" + host(ex) + " " + endpoint + " " + params
                        + " -> " + answer.optString("status"));
                send(ex, HttpURLConnection.HTTP_OK, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/uploads/")) {
                String name = path.substring("/uploads/".length());
                File f = new File(images, name);
                if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !f.isFile()) {
                    send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, HttpURLConnection.HTTP_OK, name.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(f.toPath()));
                }
            } else {
                send(ex, HttpURLConnection.HTTP_NOT_FOUND, "application/json; charset=utf-8", "{\"status\":\"0\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.out.println("stand-in: request failed: " + e);
            send(ex, HttpURLConnection.HTTP_OK, "application/json; charset=utf-8", "{\"status\":\"0\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static String host(HttpExchange ex) {
        String h = ex.getRequestURI().getHost();
        return h != null ? h : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** key=value&... with + as space and %XX as UTF-8 bytes; a later key wins. */
    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(k.trim(), v);
            } catch (Exception e) {
                // a malformed pair is skipped, like an unknown param
            }
        }
    }
}
