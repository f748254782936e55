// Stands in for the servers the app reaches: one HTTPS server on 127.0.0.1 (port 443, or the system
// property stub.port) that answers, by the Host header, app-backend.example/api (and api.example)
// through Api, maps.example/api/getMapFile?name=.. with offline map files, and
// tiles.example/tiles/{z}/{x}/{y}.png with tiles. Key store: stubs/server.p12 (password changeit).
// Test hooks at the end work from any class loader in the JVM (e.g. Robolectric sandboxes).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubBackend {

    /** System property holding the running server's hook entry point, shared by all class loaders. */
    private static final String BRIDGE = "backend.StubBackend.bridge";
    private static final Pattern TILE = Pattern.compile("/tiles/(\\d+)/(\\d+)/(\\d+)\\.png");

    private static HttpsServer server;
    private static ExecutorService pool;
    private static Store store;
    private static Api api;
    private static boolean log = Boolean.getBoolean("stub.log");

    private StubBackend() {
    }

    public static void main(String[] args) throws InterruptedException {
        log = !"false".equals(System.getProperty("stub.log"));
        start();
        System.out.println("StubBackend listening on https://127.0.0.1:" + port());
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; later calls (from any class loader) return at once. */
    public static synchronized void start() {
        if (server != null || System.getProperties().get(BRIDGE) != null) return;
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        try {
            store = new Store(find(System.getProperty("stub.catalog"), "stubs/server/catalog.json"));
            api = new Api(store);
            char[] pw = System.getProperty("stub.keystore.password", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(find(System.getProperty("stub.keystore"), "stubs/server.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            int port = Integer.parseInt(System.getProperty("stub.port", "443"));
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            pool = Executors.newFixedThreadPool(16, r -> {
                Thread t = new Thread(r, "stub-backend");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(pool);
            server.createContext("/", StubBackend::handle);
            server.start();
            System.getProperties().put(BRIDGE, (BiFunction<String, Object[], Object>) StubBackend::local);
        } catch (Exception e) {
            server = null;
            throw new IllegalStateException("stub backend did not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server == null) {
            if (bridge() != null) bridge().apply("stop", new Object[0]);
            return;
        }
        server.stop(0);
        pool.shutdownNow();
        server = null;
        System.getProperties().remove(BRIDGE);
    }

    /** The port the server listens on. */
    public static int port() {
        return ((Number) call("port")).intValue();
    }

    /** A path given by a property, or the first default path found from the working directory upwards. */
    private static Path find(String property, String relative) {
        if (property != null) return Paths.get(property);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent())
            if (Files.exists(dir.resolve(relative))) return dir.resolve(relative);
        return Paths.get(relative);
    }

    // ---- HTTP ----
    private static void handle(HttpExchange ex) throws IOException {
        long t0 = System.currentTimeMillis();
        Api.Reply reply;
        String path = ex.getRequestURI().getRawPath();
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (host.equals("tiles.example") || path.startsWith("/tiles/")) reply = tile(path);
            else if (host.equals("maps.example")) reply = mapFile(path, q);
            else reply = api(ex, path, q, new String(body, StandardCharsets.UTF_8));
        } catch (Api.Fail f) {
            reply = Api.Reply.text(f.status, f.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
            reply = Api.Reply.text(500, "server error: " + t);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            if (path.startsWith("/tiles/")) ex.getResponseHeaders().set("Cache-Control", "max-age=86400");
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        } finally {
            ex.close();
        }
        if (log) System.out.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> "
                + reply.status + " (" + (System.currentTimeMillis() - t0) + " ms)");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            q.put(decode(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : decode(part.substring(i + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static Api.Reply api(HttpExchange ex, String path, Map<String, String> q, String body) throws Exception {
        if (!path.startsWith("/api/")) throw new Api.Fail(404, "not found");
        Api.Req r = new Api.Req();
        r.method = ex.getRequestMethod();
        r.path = path.substring(4);
        r.q = q;
        r.body = body;
        Api.Handler h = api.routes.get(r.method + " " + r.path);
        if (h == null) throw new Api.Fail(404, "no such endpoint");
        if (r.path.equals("/ping")) return h.run(r);
        String token = ex.getRequestHeaders().getFirst("Authorization");
        if (token != null && token.startsWith("Bearer ")) token = token.substring(7);
        synchronized (store) {
            r.user = store.byToken(token);
            return h.run(r);
        }
    }

    private static Api.Reply tile(String path) {
        Matcher m = TILE.matcher(path);
        if (!m.matches()) throw new Api.Fail(404, "no such tile");
        int z = Integer.parseInt(m.group(1)), x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
        if (z > 18 || x >= 1 << z || y >= 1 << z) throw new Api.Fail(404, "no such tile");
        return new Api.Reply(200, StandIns.tile(z, x, y), "image/png");
    }

    private static Api.Reply mapFile(String path, Map<String, String> q) {
        if (!path.equals("/api/getMapFile")) throw new Api.Fail(404, "not found");
        byte[] file;
        synchronized (store) {
            file = api.mapFile(q.get("name"));
        }
        if (file == null) throw new Api.Fail(404, "no such map file");
        return new Api.Reply(200, file, "application/octet-stream");
    }

    // ---- test hooks (they start the server when needed) ----
    /**
     * Makes a pending friend request from the server-side user fromUserName (created when missing)
     * to the user toUserId. Returns the request id, or -1 when the user is unknown or a request
     * between the two already exists.
     */
    public static long friendRequest(String fromUserName, long toUserId) {
        return (Long) call("friendRequest", fromUserName, toUserId);
    }

    /** Posts a system message (fromUserID -1, type TEXT) to the user; returns the message id. */
    public static long systemMessage(long toUserId, String text) {
        return (Long) call("systemMessage", toUserId, text);
    }

    /** The id of the user with that login name, or -1. */
    public static long userId(String userName) {
        return (Long) call("userId", userName);
    }

    /**
     * Calls the API as the server-side user userName (created when missing), as that user's app
     * would; returns the answer's body as text (a failing call throws).
     */
    public static String asUser(String userName, String method, String pathAndQuery, String body) {
        return (String) call("asUser", userName, method, pathAndQuery, body);
    }

    /** The messages the user sent to the team (toUserID -1), as a JSON array. */
    public static String messagesFrom(long userId) {
        return (String) call("messagesFrom", userId);
    }

    /** Makes the weather stand-in warn of a storm in each range of the country (until reset). */
    public static void storm(long countryId) {
        call("storm", countryId);
    }

    /** The login texts of the password reset requests received, in order. */
    public static String passwordResets() {
        return (String) call("passwordResets");
    }

    /** Forgets all users and what they sent, and reloads the catalog. */
    public static void reset() {
        call("reset");
    }

    @SuppressWarnings("unchecked")
    private static BiFunction<String, Object[], Object> bridge() {
        return (BiFunction<String, Object[], Object>) System.getProperties().get(BRIDGE);
    }

    private static Object call(String op, Object... args) {
        start();
        return server != null ? local(op, args) : bridge().apply(op, args);
    }

    private static Object local(String op, Object[] a) {
        if (op.equals("stop")) {
            stop();
            return null;
        }
        if (op.equals("port")) return server.getAddress().getPort();
        synchronized (store) {
            switch (op) {
                case "friendRequest": {
                    Store.User from = store.byName((String) a[0]);
                    if (from == null) from = store.newUser((String) a[0], Store.md5((String) a[0]), false);
                    Store.Friend f = store.friendRequest(from, store.users.get(((Number) a[1]).longValue()));
                    return f == null ? -1L : f.id;
                }
                case "systemMessage":
                    return store.addMessage(-1, ((Number) a[0]).longValue(), "TEXT", (String) a[1], 0).id;
                case "userId": {
                    Store.User u = store.byName((String) a[0]);
                    return u == null ? -1L : u.id;
                }
                case "asUser": {
                    Store.User u = store.byName((String) a[0]);
                    Api.Req r = new Api.Req();
                    r.user = u != null ? u : store.newUser((String) a[0], Store.md5((String) a[0]), false);
                    r.method = (String) a[1];
                    String[] pq = ((String) a[2]).split("\\?", 2);
                    r.path = pq[0];
                    r.q = query(pq.length > 1 ? pq[1] : null);
                    r.body = a[3] == null ? "" : (String) a[3];
                    try {
                        return new String(api.routes.get(r.method + " " + r.path).run(r).body, StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        throw new IllegalStateException(e.toString());
                    }
                }
                case "messagesFrom":
                    return Store.GSON.toJson(store.messages.values().stream()
                            .filter(m -> m.fromUserID == ((Number) a[0]).longValue()).toArray());
                case "storm":
                    api.storms.add(((Number) a[0]).longValue());
                    return null;
                case "passwordResets":
                    return api.passwordResets.toString();
                case "reset":
                    api.passwordResets.clear();
                    api.storms.clear();
                    try {
                        store.reset();
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    return null;
                default:
                    throw new IllegalArgumentException(op);
            }
        }
    }
}
