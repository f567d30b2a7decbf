// Stand-in for the questions service: api.service.example v4 ask.getQuestions,
// ask.getTitleQuestions, ask.getRecentQuestions and ask.getPageOfQuestion, and online.elrelix.com
// ask/add/ and engine/ajax/askservice.php (answer, vote, choose the solution) by the site cookies.
package stubserver;

import static stubserver.Req.o;
import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

final class Questions {
    static final int PAGE = 5;

    static void register() {
        route(API, "/v4/ask.getQuestions", r -> r.json(o("Status", "200", "Responce", arr(page(newest(), r.i("page", 1), PAGE).stream().map(Questions::item)))));
        route(API, "/v4/ask.getTitleQuestions", r -> r.json(o("Status", "200", "Responce",
                arr(page(newest().filter(q -> r.p("id").equals(s(q, "news"))), r.i("page", 1), PAGE).stream().map(Questions::item)))));
        route(API, "/v4/ask.getRecentQuestions", r -> {
            List<JsonObject> l = newest().filter(q -> r.p("id").equals(s(q, "news"))).limit(3).toList();
            r.json(o("Status", l.isEmpty() ? "666" : "200", "Responce",
                    arr(l.stream().map(q -> o("Id", s(q, "id"), "Title", s(q, "title"), "Answers", posts(q).size() - 1, "Status", solved(q))))));
        });
        route(API, "/v4/ask.getPageOfQuestion", r -> {
            JsonObject q = find("questions", "id", r.p("id"));
            r.json(q == null ? o("Status", "666", "Responce", o()) : o("Status", "200", "Responce", o("Title", s(q, "title"),
                    "Author", s(posts(q).get(0), "user"), "Solved", solved(q), "Answers", arr(posts(q).stream().map(p -> o("Id", s(p, "id"),
                            "Content", s(p, "text"), "Author", o("Name", s(p, "user"), "Avatar", avatar(s(p, "user"))),
                            "Info", o("Type", n(p, "type"), "Date", s(p, "date"), "Rating", n(p, "rating"), "RatingId", n(p, "id"))))))));
        });
        route(SITE, "/ask/add/", r -> {
            JsonObject u = r.siteUser();
            if (u == null || r.p("title").isBlank() || r.p("myquestion").isBlank()) {
                r.html("<div class=\"error\">Вопрос не добавлен</div>");
                return;
            }
            JsonObject t = title(r.p("news_id"));
            JsonArray posts = new JsonArray();
            posts.add(post(u, r.p("myquestion"), 0));
            data.getAsJsonArray("questions").add(o("id", nextId(all("questions")), "news", t == null ? JsonNull.INSTANCE : n(t, "id"),
                    "title", r.p("title"), "posts", posts));
            r.html("<div class=\"info\">Вопрос добавлен</div>");
        });
        route(SITE, "/engine/ajax/askservice.php", Questions::service);
    }

    private static Stream<JsonObject> newest() {
        return all("questions").sorted(Comparator.comparing((JsonObject q) -> n(q, "id")).reversed());
    }

    private static List<JsonObject> posts(JsonObject q) {
        return list(q, "posts").toList();
    }

    private static int solved(JsonObject q) {
        return posts(q).stream().anyMatch(p -> n(p, "type") == 1) ? 1 : 0;
    }

    private static JsonObject item(JsonObject q) {
        JsonObject first = posts(q).get(0), t = title(s(q, "news"));
        JsonObject o = o("Id", s(q, "id"), "Title", s(q, "title"), "Content", s(first, "text").replaceAll("<br>", "\n").replaceAll("<[^>]+>", ""),
                "User", o("Name", s(first, "user"), "Avatar", avatar(s(first, "user"))),
                "Info", o("Date", s(first, "date"), "Answers", posts(q).size() - 1, "Status", solved(q)), "Attached", t == null ? 0 : 1);
        if (t != null) o.add("Attach", o("Id", s(t, "id"), "Name", s(t, "ru")));
        return o;
    }

    private static JsonObject post(JsonObject u, String text, int type) {
        return o("id", nextId(all("questions").flatMap(q -> list(q, "posts"))), "user", s(u, "login"), "date", now(), "rating", 0, "type", type, "text", esc(text));
    }

    /** act=1 answers question "id"; act=5 votes post "id" up (doact=1) or down; act=2 makes post "decision" the solution. */
    private static void service(Req r) throws Exception {
        JsonObject u = r.siteUser();
        String postId = r.p("act").equals("2") ? r.p("decision") : r.p("id");
        JsonObject q = r.p("act").equals("1") ? find("questions", "id", postId)
                : all("questions").filter(x -> list(x, "posts").anyMatch(p -> s(p, "id").equals(postId))).findFirst().orElse(null);
        if (u == null || q == null) {
            r.html("Ошибка доступа");
            return;
        }
        JsonObject p = list(q, "posts").filter(x -> s(x, "id").equals(postId)).findFirst().orElse(null);
        switch (r.p("act")) {
            case "1" -> {
                if (r.p("text").isBlank()) r.html("Введите текст ответа");
                else {
                    JsonObject answer = post(u, r.p("text"), 2);
                    q.getAsJsonArray("posts").add(answer);
                    r.html("<div id=\"answer-" + s(answer, "id") + "\">" + s(answer, "text") + "</div>");
                }
            }
            case "5" -> {
                if (s(p, "user").equals(s(u, "login"))) {
                    r.html("Нельзя голосовать за свой ответ");
                    return;
                }
                if (!in(p, "voters", s(u, "login"))) {
                    if (!p.has("voters")) p.add("voters", new JsonArray());
                    p.getAsJsonArray("voters").add(s(u, "login"));
                    p.addProperty("rating", n(p, "rating") + (r.p("doact").equals("1") ? 1 : -1));
                }
                r.html("<span>" + n(p, "rating") + "</span>");
            }
            case "2" -> {
                if (!s(posts(q).get(0), "user").equals(s(u, "login")) || n(p, "type") == 0) {
                    r.html("Решение выбирает автор вопроса");
                    return;
                }
                list(q, "posts").filter(x -> n(x, "type") == 1).forEach(x -> x.addProperty("type", 2));
                p.addProperty("type", 1);
                r.html("<div class=\"info\">Решение выбрано</div>");
            }
            default -> r.html("Неизвестное действие");
        }
    }
}
