// Stand-in for the video services: api.service.example v4 anime.getEpisodes (the Mirror and Elrelix
// sources), video.getVk / video.getMoonwalk (?url=episode link) and video.getAdcnd (?id=last path
// segment of an Elrelix link), and the streams on cdn.service.example.
package stubserver;

import static stubserver.Req.o;
import static stubserver.StubServer.*;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

final class Player {
    private static final String[] MIRROR = {"360", "720"}, OWN = {"480", "720"};

    /** Episode n (1-based) of a title in one source. */
    record Ep(String title, int n, boolean own, String name, String url) {
        String stream(String quality) {
            return "http://cdn.service.example/" + (own ? "ad/" : "video/") + title + "/" + n + "/" + quality + ".mp4";
        }
    }

    static void register() {
        route(API, "/v4/anime.getEpisodes", r -> {
            JsonObject t = title(r.p("id"));
            r.json(t == null ? o("Error", true, "Response", o("Message", "Тайтл не найден")) : o("Error", false, "Response", o("Data",
                    o("Mirror", arr(episodes(t, false).stream().map(e -> o("Name", e.name, "Url", e.url))),
                            "Elrelix", arr(episodes(t, true).stream().map(e -> o("Name", e.name, "Url", e.url)))))));
        });
        route(API, "/v4/video.getVk", r -> video(r, all(false).filter(e -> e.url.equals(r.p("url")))));
        route(API, "/v4/video.getMoonwalk", r -> video(r, all(false).filter(e -> e.url.equals(r.p("url")))));
        route(API, "/v4/video.getAdcnd", r -> video(r, all(true).filter(e -> e.url.endsWith("/" + r.p("id")))));
        route("cdn.service.example", "/*", r -> {
            boolean found = Stream.concat(all(false), all(true)).anyMatch(e -> Stream.of(e.own ? OWN : MIRROR).anyMatch(q -> e.stream(q).equals("http://" + r.host + r.path)));
            // the smallest MP4 header (an ftyp box); the players here only need the stream to answer
            if (found) r.send(200, "video/mp4", new byte[]{0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'm', 'p', '4', '1'});
            else r.send(404, "text/plain", "Not Found");
        });
    }

    /** Labels "N" and "N-M" become "RU - N серия DUB"; other labels (specials, films) stay as they are. */
    static List<Ep> episodes(JsonObject t, boolean own) {
        List<Ep> l = new ArrayList<>();
        String id = s(t, "id");
        List<String> labels = t.getAsJsonArray(own ? "own" : "mirror").asList().stream().map(e -> e.getAsString()).toList();
        for (int n = 1; n <= labels.size(); n++) {
            String label = labels.get(n - 1);
            l.add(new Ep(id, n, own, label.matches("\\d+(-\\d+)?") ? s(t, "ru") + " - " + label + " серия " + s(t, "dub") : label,
                    own ? ADLINK + "adcdn/" + id + "_" + n : t.has("mw") ? "http://moonwalk.cc/serial/" + md5(id + "/" + n).substring(0, 12) + "/iframe"
                            : "https://vk.com/video_ext.php?oid=-10000000&id=" + (456239000 + Integer.parseInt(id) * 100 + n)));
        }
        return l;
    }

    private static Stream<Ep> all(boolean own) {
        return StubServer.all("titles").flatMap(t -> episodes(t, own).stream());
    }

    private static void video(Req r, Stream<Ep> found) throws Exception {
        Ep e = found.findFirst().orElse(null);
        JsonObject q = new JsonObject();
        if (e != null) for (String name : e.own ? OWN : MIRROR) q.addProperty(name, e.stream(name));
        r.json(e == null ? o("Error", true, "Response", o("Message", "Видео не найдено")) : o("Error", false, "Response", o("Data", q)));
    }
}
