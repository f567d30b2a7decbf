// Stand-in for api.service.example v4 anime.getRecommend (TOP-20 by grade: type 0 series, type 1
// films) and info.getDonations (payment details and donors, largest first).
package stubserver;

import static stubserver.Req.o;
import static stubserver.StubServer.*;

import com.google.gson.JsonObject;

import java.util.Comparator;

final class TopDonations {

    static void register() {
        route(API, "/v4/anime.getRecommend", r -> {
            String type = r.p("type");
            r.json(o("Status", "200", "Responce", arr(all("titles").filter(t -> n(t, "votes") > 0 && (type.equals("0") && !in(t, "cat", "3") || type.equals("1") && in(t, "cat", "3")))
                    .sorted(Comparator.comparing((JsonObject t) -> Double.parseDouble(s(t, "grade"))).thenComparing(t -> n(t, "votes")).reversed())
                    .limit(20).map(t -> o("Id", s(t, "id"), "TitleRU", s(t, "ru"), "Title", s(t, "en"))))));
        });
        route(API, "/v4/info.getDonations", r -> {
            JsonObject d = data.getAsJsonObject("donations");
            r.json(o("text", s(d, "text"), "qiwi", s(d, "qiwi"), "card", s(d, "card"), "wm", s(d, "wm"), "ym", s(d, "ym"),
                    "Responce", arr(list(d, "donors").sorted(Comparator.comparing((JsonObject x) -> n(x, "amount")).reversed())
                            .map(x -> o("name", s(x, "name"), "link", s(x, "link"), "amount", n(x, "amount") + " ₽")))));
        });
    }
}
