// Stand-in for the tracker: api.service.example v4 anime/getTorrents (?request=title searches the
// releases, ?id=release lists its files) and the .torrent files on tr.elrelix.com.
package stubserver;

import static stubserver.Req.o;
import static stubserver.StubServer.*;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

final class Torrents {

    static void register() {
        route(API, "/v4/anime/getTorrents", r -> {
            if (r.p.containsKey("id")) {
                JsonObject t = find("torrents", "id", r.p("id"));
                r.json(o("Status", t == null ? "666" : "200", "Responce", arr(t == null ? Stream.empty() : list(t, "files").map(f -> o("Name", s(f, "name"),
                        "Link", "http://tr.elrelix.com/engine/download.php?id=" + s(f, "id"),
                        "Info", o("Seed", n(f, "seed"), "Leech", n(f, "leech"), "Download", n(f, "dl"), "Episodes", s(f, "ep"), "Size", s(f, "size")))))));
                return;
            }
            // the app sends the card's full title: a release matches when that names its title
            String q = r.p("request").toLowerCase(Locale.ROOT);
            List<JsonObject> hits = all("torrents").filter(t -> {
                JsonObject a = title(s(t, "news"));
                return q.contains(s(a, "ru").toLowerCase(Locale.ROOT)) || q.contains(s(a, "en").toLowerCase(Locale.ROOT))
                        || s(t, "title").toLowerCase(Locale.ROOT).contains(q);
            }).toList();
            r.json(o("Status", hits.isEmpty() ? "666" : "200", "Responce",
                    arr(hits.stream().map(t -> o("Id", s(t, "id"), "Title", s(t, "title"), "Image", poster(title(s(t, "news"))))))));
        });
        route("tr.elrelix.com", "/engine/download.php", Torrents::download);
    }

    /** A single-file .torrent (bencoded) of the file's name and size. */
    private static void download(Req r) throws Exception {
        JsonObject f = all("torrents").flatMap(t -> list(t, "files")).filter(x -> s(x, "id").equals(r.p("id"))).findFirst().orElse(null);
        if (f == null) {
            r.send(404, "text/plain", "Not Found");
            return;
        }
        String[] size = s(f, "size").split(" ");
        long length = (long) (Double.parseDouble(size[0]) * (1L << 10 * (1 + List.of("KB", "MB", "GB").indexOf(size[1]))));
        long piece = 1 << 22;
        while (length / piece > 1000) piece *= 2;
        String name = s(f, "name").replace(".torrent", ".mkv");
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        // Each 20-byte piece hash is the SHA-1 of the file name followed by the piece index, not
        // of file data as in a real BitTorrent info dictionary, so no downloaded content could
        // ever match these hashes.
        for (long i = 0; i <= length / piece; i++) pieces.write(MessageDigest.getInstance("SHA-1").digest((name + i).getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(("d8:announce" + str("http://tr.elrelix.com/announce.php") + "4:infod6:lengthi" + length + "e4:name" + str(name)
                + "12:piece lengthi" + piece + "e6:pieces" + pieces.size() + ":").getBytes(StandardCharsets.UTF_8));
        pieces.writeTo(b);
        b.write("ee".getBytes(StandardCharsets.UTF_8));
        r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + s(f, "name") + "\"");
        r.send(200, "application/x-bittorrent", b.toByteArray());
    }

    private static String str(String s) {
        return s.getBytes(StandardCharsets.UTF_8).length + ":" + s;
    }
}
