// Stand-in server helper (for the outside servers listed in StubServer): one request to any of
// them, its query and form parameters and cookies, and the answer; plus a tiny JSON builder.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Req {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    final HttpExchange ex;
    final String host, path, method;
    /** Query and form body parameters, decoded. */
    final Map<String, String> p = new HashMap<>();
    final Map<String, String> cookie = new HashMap<>();

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        path = ex.getRequestURI().getPath();
        method = ex.getRequestMethod();
        parse(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.startsWith("application/x-www-form-urlencoded"))
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String c = ex.getRequestHeaders().getFirst("Cookie");
        if (c != null) for (String kv : c.split(";")) {
            int i = kv.indexOf('=');
            if (i > 0) cookie.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
        }
    }

    private void parse(String q) {
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    String p(String k) {
        return p.getOrDefault(k, "");
    }

    int i(String k, int def) {
        try {
            return Integer.parseInt(p(k).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The user of the API's user_id and user_password parameters, or null. */
    JsonObject apiUser() {
        return StubServer.user(p("user_id"), p("user_password"));
    }

    /** The user of the site's dle_user_id and dle_password cookies, or null. */
    JsonObject siteUser() {
        return StubServer.user(cookie.getOrDefault("dle_user_id", ""), cookie.getOrDefault("dle_password", ""));
    }

    void send(int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    void send(int code, String type, String body) throws IOException {
        send(code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    void json(int code, JsonElement e) throws IOException {
        send(code, "application/json; charset=utf-8", GSON.toJson(e));
    }

    void json(JsonElement e) throws IOException {
        json(200, e);
    }

    void html(String s) throws IOException {
        send(200, "text/html; charset=UTF-8", s);
    }

    void redirect(String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    /** {"k1": v1, "k2": v2, ...}; values become JSON strings, numbers, booleans, null or stay elements. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], j(kv[i + 1]));
        return o;
    }

    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        return new JsonPrimitive(v.toString());
    }
}
