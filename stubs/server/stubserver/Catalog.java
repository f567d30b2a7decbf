// Stand-in for the catalogue APIs: titles.list/sf/search/info on the titles hosts (api-alt.example,
// api.example, api-mirror.example, api-main.example, newapi.service.example, mirror-api.example)
// and api.service.example v4 anime.getList, anime.getSearchResults and anime.getRandom.
package stubserver;

import static stubserver.Req.o;
import static stubserver.StubServer.*;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Stream;

final class Catalog {
    static final int PAGE = 8;
    private static final Random RANDOM = new Random();

    static void register() {
        for (String h : new String[]{"api-alt.example", "api.example", "api-mirror.example", "api-main.example", "newapi.service.example", "mirror-api.example"}) {
            route(h, "/method/titles.list", r -> list(r, all("titles")));
            route(h, "/method/titles.sf", r -> list(r, all("titles").filter(t -> has(t, "genres", r.p("genres"))
                    && has(t, "dub", r.p("dubbers")) && is(t, "year", r.p("year")) && (r.p("category").isEmpty() || in(t, "cat", r.p("category"))))));
            route(h, "/method/titles.search", r -> list(r, all("titles").filter(t -> (s(t, "ru") + " / " + s(t, "en"))
                    .toLowerCase(Locale.ROOT).contains(r.p("query").trim().toLowerCase(Locale.ROOT)))));
            route(h, "/method/titles.info", r -> {
                JsonObject t = title(r.p("id"));
                r.json(t == null ? o("Error", true, "Response", o("Message", "Тайтл не найден")) : o("Error", false, "Response", o("Data", item(t))));
            });
        }
        // Drawer's "Дорамы" asks for category=dorama: the category with id 6
        route(API, "/v4/anime.getList", r -> list(r, all("titles").filter(t -> r.p("category").isEmpty()
                || in(t, "cat", r.p("category").equals("dorama") ? "6" : r.p("category")))));
        route(API, "/v4/anime.getSearchResults", Catalog::search);
        route(API, "/v4/anime.getRandom", r -> {
            List<JsonObject> l = all("titles").toList();
            r.json(o("Status", "200", "Responce", o("Id", s(l.get(RANDOM.nextInt(l.size())), "id"))));
        });
    }

    /** Every ", "-separated value of wanted is among the title's values of field. */
    static boolean has(JsonObject t, String field, String wanted) {
        return wanted.isBlank() || Arrays.asList(s(t, field).split(", ")).containsAll(Arrays.asList(wanted.split(", ")));
    }

    static boolean is(JsonObject t, String field, String wanted) {
        return wanted.isBlank() || wanted.equals(s(t, field));
    }

    private static void list(Req r, Stream<JsonObject> titles) throws Exception {
        List<JsonObject> l = page(titles, r.i("page", 1), PAGE);
        r.json(l.isEmpty() ? o("Error", true, "Response", o("Message", "Ничего не найдено"))
                : o("Error", false, "Response", o("Data", arr(l.stream().map(Catalog::item)))));
    }

    /** A title as the titles.* methods give it. */
    static JsonObject item(JsonObject t) {
        return o("ID", s(t, "id"), "Poster", poster(t),
                "Title", o("Full", full(t), "Russian", s(t, "ru"), "Original", s(t, "en"), "Episodes", n(t, "ep") + " из " + n(t, "of")),
                "Information", o("Year", s(t, "year"), "Genres", s(t, "genres"), "Country", s(t, "country"), "Episodes", s(t, "of"),
                        "Dubbers", s(t, "dub"), "Translators", s(t, "tr"), "Description", s(t, "desc")),
                "Rating", o("Type", t.has("rtype") ? n(t, "rtype") : 1, "Votes", s(t, "votes"), "Grade", s(t, "grade")));
    }

    /** A title as the v4 methods (search, favourites) give it. */
    static JsonObject anime(JsonObject t) {
        return o("Id", s(t, "id"), "Title", full(t), "Image", o("Url", poster(t)),
                "Information", o("Year", s(t, "year"), "Genre", s(t, "genres"), "Country", s(t, "country"), "Episodes", s(t, "of"),
                        "Duber", s(t, "dub"), "Translator", s(t, "tr"), "Description", s(t, "desc")),
                "Rating", o("Votes", s(t, "votes"), "Grade", s(t, "grade")));
    }

    private static void search(Req r) throws Exception {
        String series = r.p("cnt_series");
        Comparator<JsonObject> order = switch (r.p("news_sort_by")) {
            case "rating" -> Comparator.comparing((JsonObject t) -> Double.parseDouble(s(t, "grade"))).reversed();
            case "year" -> Comparator.comparing((JsonObject t) -> s(t, "year")).reversed();
            case "comm_num" -> Comparator.comparing((JsonObject t) -> all("comments").filter(c -> s(c, "news").equals(s(t, "id"))).count()).reversed();
            default -> (a, b) -> 0;
        };
        List<JsonObject> l = page(all("titles").filter(t -> has(t, "genres", r.p("genre")) && has(t, "dub", r.p("dubber"))
                && is(t, "year", r.p("year")) && is(t, "studio", r.p("studio")) && (r.p("category").isEmpty() || in(t, "cat", r.p("category")))
                && switch (series) {
                    case "1" -> n(t, "of") == 1;
                    case "2" -> n(t, "of") >= 2 && n(t, "of") <= 13;
                    case "3" -> n(t, "of") >= 14 && n(t, "of") <= 26;
                    case "4" -> n(t, "of") > 26;
                    default -> true;
                }).sorted(order), r.i("page", 1), PAGE);
        r.json(o("Status", l.isEmpty() ? "666" : "200", "Responce", o("Anime", arr(l.stream().map(Catalog::anime)))));
    }
}
