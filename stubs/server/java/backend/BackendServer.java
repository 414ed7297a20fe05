// Backend stand-in: one local HTTPS server answering for every backend host the app calls (*.example and api.mercadopago.com).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on port 443 of the address that the hosts file gives the app's hosts (127.0.0.1) with the key of stubs/server/tls/server.p12 and routes every request by
 * its last path segment (for /comun by "comun?operacion=X"), whatever the host; the host only picks
 * the municipality. Parameters from the query string, a JSON body and a form body are merged.
 */
public final class BackendServer {

    public static final String TLS_PASSWORD = "standin";
    private static final String OWNER = "backend-stand-in-owner";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, Handler> ROUTES = new ConcurrentHashMap<>();
    private static Store store;
    private static HttpsServer server;

    /** One call: returns a reply (Reply), a text body (String) or anything Gson writes as JSON. */
    public interface Handler {
        Object handle(Request req) throws Exception;
    }

    private BackendServer() {
    }

    /** Starts the server in this JVM once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        // A copy loaded by another class loader (another test sandbox) holds the port: stop it.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (OWNER.equals(t.getName())) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        try {
            File dir = baseDir();
            store = new Store(new File(dir, "data"));
            Services.register(store);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(dir, "tls/server.p12"))) {
                ks.load(in, TLS_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, TLS_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            String address = "127.0.0.1";
            try {
                address = InetAddress.getByName("api-one.example").getHostAddress();
            } catch (UnknownHostException e) {
                // run alone, without the hosts file
            }
            HttpsServer s = HttpsServer.create(new InetSocketAddress(address, 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            s.createContext("/", BackendServer::serve);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            Thread owner = new Thread(() -> {
                try {
                    new CountDownLatch(1).await();
                } catch (InterruptedException e) {
                    s.stop(0);
                }
            }, OWNER);
            owner.setDaemon(true);
            owner.start();
            log("listening on https://" + s.getAddress().getHostString() + ":443 (data " + dir + ")");
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in could not start on port 443", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** The messages sent so far (phone codes by SMS, password-reset codes by mail), oldest first. */
    public static List<Store.Message> outbox() {
        start();
        synchronized (store) {
            return Collections.unmodifiableList(new ArrayList<>(store.outbox));
        }
    }

    /** The shared state, e.g. for a test's own handler. Lock it while changing it. */
    public static Store store() {
        start();
        return store;
    }

    /** Sets the handler of a route (a last path segment, or "comun?operacion=X"); returns the previous one. */
    public static Handler route(String name, Handler handler) {
        start();
        return ROUTES.put(name, handler);
    }

    static void put(String name, Handler handler) {
        ROUTES.put(name, handler);
    }

    private static File baseDir() {
        String set = System.getProperty("backend.dir");
        if (set != null) {
            return new File(set);
        }
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server");
            if (new File(f, "data/zones.json").isFile()) {
                return f;
            }
        }
        throw new IllegalStateException("stubs/server not found from " + new File("").getAbsolutePath());
    }

    static void log(String msg) {
        System.out.println("[backend] " + msg);
    }

    private static void serve(HttpExchange ex) throws IOException {
        Reply reply;
        Request req = null;
        try {
            req = new Request(ex);
            Handler h = ROUTES.get(req.route);
            if (h == null && req.segment.endsWith(".png")) {
                h = ROUTES.get("*.png");
            }
            if (h == null) {
                reply = new Reply(404, "application/json; charset=utf-8",
                        GSON.toJson(Map.of("status", 2, "errors", "Operación desconocida: " + req.route)).getBytes(StandardCharsets.UTF_8));
            } else {
                Object out;
                synchronized (store) {
                    out = h.handle(req);
                }
                reply = toReply(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "application/json; charset=utf-8",
                    GSON.toJson(Map.of("status", 2, "errors", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
        String what = req == null ? ex.getRequestURI().toString() : req.host + req.path;
        log(ex.getRequestMethod() + " " + what + (req == null || req.params.isEmpty() ? "" : " " + req.params)
                + " -> " + reply.code + (reply.type.startsWith("image") ? "" : " " + abbreviate(new String(reply.body, StandardCharsets.UTF_8))));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        ex.getResponseHeaders().set("Pragma", "no-cache");
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private static String abbreviate(String s) {
        return s.length() > 400 ? s.substring(0, 400) + "…" : s;
    }

    private static Reply toReply(Object out) {
        if (out instanceof Reply) {
            return (Reply) out;
        }
        String text = out instanceof String ? (String) out : GSON.toJson(out);
        return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** A reply with its own HTTP status or content type. */
    public static final class Reply {
        public final int code;
        public final String type;
        public final byte[] body;

        public Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int code, Object body) {
            return new Reply(code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request: host, path, route and the merged parameters (query, form body, JSON body). */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String segment;
        public final String route;
        /** Flat values as text; a JSON body's objects stay in json. */
        public final Map<String, String> params = new LinkedHashMap<>();
        public final JsonObject json;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getRawPath();
            String[] parts = path.split("/");
            segment = parts.length == 0 ? "" : parts[parts.length - 1];
            parseForm(ex.getRequestURI().getRawQuery());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            JsonObject j = new JsonObject();
            if (body.startsWith("{")) {
                try {
                    j = new JsonParser().parse(body).getAsJsonObject();
                } catch (JsonParseException | IllegalStateException e) {
                    log("unreadable JSON body: " + body);
                }
            } else if (body.contains("=")) {
                parseForm(body);
            }
            json = j;
            for (Map.Entry<String, JsonElement> e : j.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    params.put(e.getKey(), e.getValue().getAsString().trim());
                }
            }
            route = "comun".equals(segment) ? "comun?operacion=" + param("operacion") : segment;
        }

        private void parseForm(String raw) {
            if (raw == null) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                // Values often arrive unencoded: a '+' in an email is a plus, elsewhere a space.
                if (k.toLowerCase().contains("email")) {
                    v = v.replace("+", "%2B");
                }
                params.put(decode(k), decode(v).trim());
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                return s;
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }

        /** The trimmed value, or null when absent, empty or "null". */
        public String param(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        public int intParam(String name, int def) {
            Double d = numParam(name);
            return d == null ? def : (int) Math.round(d);
        }

        public Double numParam(String name) {
            String v = param(name);
            try {
                return v == null ? null : Double.valueOf(v.replace(',', '.'));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** A nested object of the JSON body (e.g. "payer"), or an empty one. */
        public JsonObject obj(String name) {
            JsonElement e = json.get(name);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }
}
