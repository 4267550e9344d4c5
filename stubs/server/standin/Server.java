/*
 * Stand-in for the app-builder backend that the app talks to (its real hosts cannot be reached here).
 * Plain JDK HttpServer on 127.0.0.1. The app's five hosts are mapped by the `server.base` setting to
 * <base>www/, <base>app/, <base>rtd/, <base>storage/ and <base>link/; the path after that names the endpoint.
 * Every answer is computed from the in-memory Store, seeded from stubs/data.json. Form fields come urlencoded or,
 * for file uploads, as multipart/form-data.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Server {

    /** Answers one endpoint. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;
        public final Store store;

        Request(String method, String path, Map<String, String> params, Map<String, String> headers, Store store) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
            this.store = store;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public int intParam(String name, int otherwise) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        /** The user of the legacy `token` form field, or null. */
        public JSONObject user() throws JSONException {
            return store.userByToken(param("token"));
        }

        /** The user of the `Authorization: Bearer` header, or null. */
        public JSONObject bearerUser() throws JSONException {
            String authorization = headers.getOrDefault("authorization", "");
            return authorization.startsWith("Bearer ")
                    ? store.userByBearer(authorization.substring("Bearer ".length()).trim()) : null;
        }

        /** The last path segment, for REST paths such as app/{uid}. */
        public String tail() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    private static Server running;

    private final HttpServer http;
    private Store store;
    private final Map<String, Handler> exact = new HashMap<>();
    private final Map<String, Handler> prefixes = new HashMap<>();

    public Server(Store store, int port) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        Api.registerAll(this);
    }

    /**
     * Starts the stand-in once per class loader (Robolectric gives each test configuration its own) and points the
     * app at it; returns its base address.
     */
    public static synchronized String startForApp() throws Exception {
        if (running == null) {
            running = new Server(Store.load(), 0);
            running.http.start();
            System.setProperty("server.base", "http://127.0.0.1:" + running.http.getAddress().getPort() + "/");
        }
        return System.getProperty("server.base");
    }

    /** Puts the running stand-in back to the data file's content. */
    public static synchronized void reset() throws Exception {
        Store fresh = Store.load();
        synchronized (running.store) {
            running.store = fresh;
        }
    }

    /** The running stand-in's store, to check what it holds. */
    public static Store store() {
        return running.store;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server server = new Server(Store.load(), port);
        server.http.start();
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/");
    }

    /** Registers an endpoint by its path after the host, e.g. "api/v3/basic/login.php" or "api/app/". */
    public void on(String path, Handler handler) {
        if (path.endsWith("/")) {
            prefixes.put(path, handler);
        } else {
            exact.put(path, handler);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String raw = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
            String path = raw.contains("/") ? raw.substring(raw.indexOf('/') + 1) : "";
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            Map<String, String> headers = new HashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));

            Handler handler = exact.get(path);
            if (handler == null) {
                String longest = null;
                for (String prefix : prefixes.keySet()) {
                    if (path.startsWith(prefix) && (longest == null || prefix.length() > longest.length())) {
                        longest = prefix;
                    }
                }
                handler = longest == null ? null : prefixes.get(longest);
            }
            if (handler == null && path.matches("api/(?!v3/)[a-z]+/.+")) {
                send(exchange, 200, "image/png", placeholderPng(path));
                return;
            }
            if (handler == null) {
                send(exchange, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object answer;
            synchronized (store) {
                answer = handler.handle(new Request(exchange.getRequestMethod(), path, params, headers, store));
            }
            String type = answer instanceof JSONObject ? "application/json" : "text/html";
            send(exchange, 200, type + "; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Multipart fields go in as text; a file part goes in as its file name, and its bytes in Base64 under `<name>_bytes`. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> into) {
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                into.put(name.group(1), file.group(1));
                into.put(name.group(1) + "_bytes", Base64.getEncoder().encodeToString(bytes));
            } else {
                into.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Any image the app asks for: a square of one colour, taken from its path so that different images tell apart. */
    private static byte[] placeholderPng(String path) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
        graphics.fillRect(0, 0, 96, 96);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
