// Stand-in for api.service.example v4 fav.getAll, fav.getCount, fav.Check, fav.Add and fav.Delete:
// each user's favourites (users[].fav, newest first), checked by user_id and user_password.
package stubserver;

import static stubserver.Req.o;
import static stubserver.StubServer.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

final class Favourites {
    static final int PAGE = 5;

    static void register() {
        route(API, "/v4/fav.getAll", r -> {
            JsonObject u = r.apiUser();
            r.json(o("Status", u == null ? "666" : "200", "Responce", o("Anime", arr(u == null ? Stream.empty()
                    : page(fav(u).stream().map(e -> title(e.getAsString())).filter(Objects::nonNull), r.i("page", 1), PAGE).stream().map(Catalog::anime)))));
        });
        route(API, "/v4/fav.getCount", r -> {
            JsonObject u = r.apiUser();
            r.json(o("Status", u == null ? "666" : "200", "Responce", o("Message", u == null ? 0 : fav(u).size())));
        });
        route(API, "/v4/fav.Check", r -> {
            JsonObject u = r.apiUser();
            r.json(o("Status", u == null ? "666" : "200", "Responce", o("Message", u == null ? -1 : in(u, "fav", r.p("id")) ? 1 : 0)));
        });
        route(API, "/v4/fav.Add", r -> change(r, true));
        route(API, "/v4/fav.Delete", r -> change(r, false));
    }

    private static List<JsonElement> fav(JsonObject u) {
        return u.getAsJsonArray("fav").asList();
    }

    private static void change(Req r, boolean add) throws Exception {
        JsonObject u = r.apiUser(), t = title(r.p("id"));
        String m = u == null ? "Wrong User" : t == null ? "Unknown Title" : "Success";
        if (m.equals("Success")) {
            fav(u).removeIf(e -> e.getAsString().equals(r.p("id")));
            if (add) fav(u).add(0, new JsonPrimitive(r.p("id")));
        }
        r.json(o("Status", m.equals("Success") ? "200" : "666", "Responce", o("Message", m)));
    }
}
