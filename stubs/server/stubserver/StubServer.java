// Stand-in for every outside server the app fetches from (hosts in stubs/hosts): the API hosts
// (api.service.example v4, the titles.* hosts), the sites online.elrelix.com, online.example,
// portal.example, tr.elrelix.com, media-app.example, cdn.service.example, image hosts, and over TLS
// api.vk.com, www.googleapis.com, api.service.example and online.example. Answers are computed from
// stubs/server-data.json and the request.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final String API = "api.service.example", SITE = "online.elrelix.com", ADLINK = "http://online.elrelix.com/";
    static final String NOAVATAR = "http://tr.elrelix.com/templates/Elrelix/dleimages/noavatar.png";

    interface Handler {
        void handle(Req r) throws Exception;
    }

    static final Map<String, Handler> routes = new HashMap<>();
    /** The data in memory; reset() reloads it from the file. */
    static JsonObject data;
    private static HttpServer[] servers;

    static {
        Catalog.register();
        Favourites.register();
        Account.register();
        Details.register();
        Player.register();
        Torrents.register();
        Comments.register();
        Questions.register();
        Settings.register();
        TopDonations.register();
        NewsStudio.register();
    }

    static void route(String host, String path, Handler h) {
        routes.put(host + path, h);
    }

    /** Binds stub.ip:80 and :443 once per JVM. */
    public static synchronized void start() {
        if (delegate("start") || servers != null) return;
        try {
            reset();
            String ip = System.getProperty("stub.ip", "127.0.0.1");
            char[] pass = "stubpass".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/stub-keystore.p12"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            servers = new HttpServer[]{HttpServer.create(new InetSocketAddress(ip, 80), 0), https};
            for (HttpServer s : servers) {
                s.createContext("/", StubServer::dispatch);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException("stub server", e);
        }
    }

    /** Reloads the data file, so each test starts from the same data. */
    public static synchronized void reset() {
        if (delegate("reset")) return;
        try (FileReader in = new FileReader("stubs/server-data.json", StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("stubs/server-data.json", e);
        }
    }

    /** Replaces one top-level key of the data with the given JSON, until the next reset(). */
    public static synchronized void put(String key, String json) {
        if (!delegate("put", key, json)) data.add(key, JsonParser.parseString(json));
    }

    public static synchronized void stop() {
        if (delegate("stop") || servers == null) return;
        for (HttpServer s : servers) s.stop(0);
        servers = null;
    }

    /**
     * Robolectric loads test classes once per sandbox: every copy hands the call to the one
     * loaded by the system class loader, so one server with one data set serves the whole JVM.
     */
    private static boolean delegate(String method, String... args) {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (StubServer.class.getClassLoader() == system) return false;
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        try {
            system.loadClass(StubServer.class.getName()).getMethod(method, types).invoke(null, (Object[]) args);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on " + System.getProperty("stub.ip", "127.0.0.1") + ":80 and :443");
        Thread.currentThread().join();
    }

    private static void dispatch(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            Handler h = routes.get(r.host + r.path);
            if (h == null && r.path.matches(".*\\.(png|jpe?g|gif)")) h = Images::image;
            if (h == null) h = routes.get(r.host + "/*");
            synchronized (StubServer.class) {
                if (h == null) r.send(404, "text/plain", "Not Found");
                else h.handle(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    // Data

    static Stream<JsonObject> all(String key) {
        return list(data, key);
    }

    static Stream<JsonObject> list(JsonObject o, String key) {
        return StreamSupport.stream(o.getAsJsonArray(key).spliterator(), false).map(JsonElement::getAsJsonObject);
    }

    static JsonObject find(String key, String field, String value) {
        return all(key).filter(o -> String.valueOf(value).equals(s(o, field))).findFirst().orElse(null);
    }

    static JsonObject title(String id) {
        return find("titles", "id", id);
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long n(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    /** True when the array o[key] holds value (compared as text). */
    static boolean in(JsonObject o, String key, String value) {
        return o.has(key) && o.getAsJsonArray(key).asList().stream().anyMatch(e -> e.getAsString().equals(value));
    }

    static <T> List<T> page(Stream<T> s, int page, int size) {
        return s.skip((long) Math.max(page - 1, 0) * size).limit(size).toList();
    }

    static long nextId(Stream<JsonObject> s) {
        return s.mapToLong(o -> n(o, "id")).max().orElse(0) + 1;
    }

    static String full(JsonObject t) {
        return s(t, "ru") + " / " + s(t, "en") + " [" + n(t, "ep") + " из " + n(t, "of") + "]";
    }

    static String poster(JsonObject t) {
        return ADLINK + "uploads/posts/" + s(t, "id") + ".jpg";
    }

    static JsonObject user(String login) {
        return all("users").filter(u -> s(u, "login").equalsIgnoreCase(login)).findFirst().orElse(null);
    }

    /** The user whose id and password hash (the site's dle_password cookie) match. */
    static JsonObject user(String id, String hash) {
        return all("users").filter(u -> s(u, "id").equals(id) && hash(u).equals(hash)).findFirst().orElse(null);
    }

    static String hash(JsonObject u) {
        return md5(md5(s(u, "pw")));
    }

    static String avatar(String login) {
        JsonObject u = user(login);
        return u == null || !u.has("av") ? NOAVATAR : ADLINK + "uploads/fotos/" + s(u, "av");
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br>");
    }

    static JsonArray arr(Stream<?> s) {
        JsonArray a = new JsonArray();
        s.forEach(v -> a.add(Req.j(v)));
        return a;
    }
}
