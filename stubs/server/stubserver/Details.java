// Stand-in for the title card's extra methods: api.service.example v4 anime.getChronology and
// anime.getRating, and online.elrelix.com engine/ajax/rating.php (a signed-in user's 1-5 vote).
package stubserver;

import static stubserver.Req.o;
import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

final class Details {

    static void register() {
        route(API, "/v4/anime.getChronology", r -> {
            JsonArray group = data.getAsJsonArray("chronology").asList().stream().map(e -> e.getAsJsonArray())
                    .filter(g -> g.asList().stream().anyMatch(e -> e.getAsString().equals(r.p("id")))).findFirst().orElse(null);
            r.json(group == null ? o("Status", "666", "Responce", new JsonArray())
                    : o("Status", "200", "Responce", arr(group.asList().stream().map(e -> title(e.getAsString())).map(t -> o("Id", s(t, "id"), "Title", full(t))))));
        });
        route(API, "/v4/anime.getRating", r -> {
            JsonObject t = title(r.p("id"));
            r.json(t == null ? o("Status", "666", "Responce", o()) : o("Status", "200", "Responce", o("Grade", s(t, "grade"), "Votes", s(t, "votes"))));
        });
        route(SITE, "/engine/ajax/rating.php", Details::rate);
    }

    /** One vote per user and title; the grade becomes the mean of all votes. */
    private static void rate(Req r) throws Exception {
        JsonObject u = r.siteUser(), t = title(r.p("news_id"));
        int rate = r.i("go_rate", 0);
        if (u == null || t == null || rate < 1 || rate > 5 || in(t, "raters", s(u, "id"))) {
            r.html("<div class=\"error\">Вы не можете оценить эту новость</div>");
            return;
        }
        long votes = n(t, "votes");
        double grade = (Double.parseDouble(s(t, "grade")) * votes + rate) / (votes + 1);
        t.addProperty("grade", String.format(Locale.ROOT, "%.1f", grade));
        t.addProperty("votes", String.valueOf(votes + 1));
        if (!t.has("raters")) t.add("raters", new JsonArray());
        t.getAsJsonArray("raters").add(s(u, "id"));
        r.html("<span style=\"width:" + Math.round(grade * 20) + "%\">" + s(t, "grade") + "</span>");
    }
}
