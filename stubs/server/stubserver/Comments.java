// Stand-in for the comments: api.service.example v4 anime.getComments (page count, pages) and
// anime.getBestcomments, and online.elrelix.com engine/ajax addcomments.php, editcomments.php,
// deletecomments.php and comm_rating.php, signed in by the dle_user_id / dle_password cookies.
package stubserver;

import static stubserver.Req.o;
import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

final class Comments {
    static final int PAGE = 10;
    static final String REFUSED = "Hacking attempt!";

    static void register() {
        route(API, "/v4/anime.getComments", r -> {
            List<JsonObject> all = of(r.p("id")).toList();
            if (!r.p.containsKey("page")) {
                r.json(all.isEmpty() ? o("Status", "666", "Responce", o("Pages", 1)) : o("Status", "200", "Responce", o("Pages", (all.size() + PAGE - 1) / PAGE)));
                return;
            }
            List<JsonObject> l = page(all.stream(), r.i("page", 1), PAGE);
            r.json(o("Status", l.isEmpty() ? "666" : "200", "Responce", arr(l.stream().map(c -> o("Id", n(c, "id"), "Rating", n(c, "rating"),
                    "Comment", s(c, "text"), "Info", s(c, "date"), "User", o("Name", s(c, "user"), "Image", avatar(s(c, "user"))))))));
        });
        // the three best rated, at most: the app has room for three
        route(API, "/v4/anime.getBestcomments", r -> r.json(o("Status", "200", "Responce", arr(of(r.p("id")).filter(c -> n(c, "rating") > 0)
                .sorted(Comparator.comparing((JsonObject c) -> n(c, "rating")).reversed()).limit(3)
                .map(c -> o("User", o("Name", s(c, "user"), "Image", avatar(s(c, "user"))), "Comment", s(c, "text")))))));
        route(SITE, "/engine/ajax/addcomments.php", r -> {
            JsonObject u = r.siteUser();
            if (u == null || title(r.p("post_id")) == null || r.p("comments").isBlank()) {
                r.html(REFUSED);
                return;
            }
            JsonObject c = o("id", nextId(all("comments")), "news", Long.parseLong(r.p("post_id")), "user", s(u, "login"), "date", now(), "rating", 0, "text", esc(r.p("comments")));
            data.getAsJsonArray("comments").add(c);
            r.html("<div id=\"comment-id-" + n(c, "id") + "\">" + s(c, "text") + "</div>");
        });
        route(SITE, "/engine/ajax/editcomments.php", r -> {
            JsonObject c = own(r);
            if (c == null || r.p("comm_txt").isBlank()) {
                r.html(REFUSED);
                return;
            }
            c.addProperty("text", esc(r.p("comm_txt")));
            r.html(s(c, "text"));
        });
        route(SITE, "/engine/ajax/deletecomments.php", r -> {
            JsonObject c = own(r);
            if (c != null) data.getAsJsonArray("comments").remove(c);
            r.html(c == null ? REFUSED : s(c, "id"));
        });
        route(SITE, "/engine/ajax/comm_rating.php", Comments::vote);
    }

    static Stream<JsonObject> of(String title) {
        return all("comments").filter(c -> s(c, "news").equals(title));
    }

    /** The comment "id" when the signed-in user wrote it. */
    private static JsonObject own(Req r) {
        JsonObject u = r.siteUser(), c = find("comments", "id", r.p("id"));
        return u == null || c == null || !s(c, "user").equals(s(u, "login")) ? null : c;
    }

    /** go_rate "+1" arrives as " 1"; one vote per user, none for one's own comment. */
    private static void vote(Req r) throws Exception {
        JsonObject u = r.siteUser(), c = find("comments", "id", r.p("comm_id"));
        if (u == null || c == null || s(c, "user").equals(s(u, "login"))) {
            r.html("Вы не можете оценить этот комментарий");
            return;
        }
        if (!in(c, "voters", s(u, "login"))) {
            if (!c.has("voters")) c.add("voters", new JsonArray());
            c.getAsJsonArray("voters").add(s(u, "login"));
            c.addProperty("rating", n(c, "rating") + (r.p("go_rate").trim().equals("-1") ? -1 : 1));
        }
        r.html("<span style=\"color:" + (n(c, "rating") < 0 ? "#e53935" : "#43a047") + "\">" + n(c, "rating") + "</span>");
    }
}
