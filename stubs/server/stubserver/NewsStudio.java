// Stand-in for the news and studio feeds: the WordPress portal portal.example (start page with the
// et_hb_nonce, wp-admin/admin-ajax.php answering the posts as HTML), https api.vk.com wall.get and
// https www.googleapis.com YouTube playlistItems. The studio's releases come from Catalog (titles.sf).
package stubserver;

import static stubserver.Req.o;
import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.stream.Stream;

final class NewsStudio {

    static void register() {
        route("portal.example", "/", r -> r.html("<!DOCTYPE html><html><head><title>Elrelix</title>\n"
                + "<script>var et_pb_custom = {\"ajaxurl\":\"http:\\/\\/portal.example\\/wp-admin\\/admin-ajax.php\",\"et_hb_nonce\":\"" + nonce(0) + "\",\"fill_message\":\"Пожалуйста, заполните поля\"};</script>\n"
                + "</head><body><h1>Elrelix</h1></body></html>"));
        route("portal.example", "/wp-admin/admin-ajax.php", NewsStudio::posts);
        route("api.vk.com", "/method/wall.get", NewsStudio::wall);
        route("www.googleapis.com", "/youtube/v3/playlistItems", NewsStudio::youtube);
    }

    /** WordPress's nonce: fixed for a 12-hour tick, the one before still accepted. */
    private static String nonce(int ticksBack) {
        // Unlike WordPress, which hashes the tick and action with the user, the session token and
        // a secret salt, this hashes only the tick and the fixed action name, so every visitor
        // gets the same nonce.
        return md5(System.currentTimeMillis() / 43200000 - ticksBack + "et_hb_nonce").substring(0, 10);
    }

    private static void posts(Req r) throws Exception {
        if (!r.p("action").equals("et_recent_module_add_posts")) {
            r.send(400, "text/html; charset=UTF-8", "0");
            return;
        }
        if (!r.p("et_hb_nonce").equals(nonce(0)) && !r.p("et_hb_nonce").equals(nonce(1))) {
            r.send(403, "text/html; charset=UTF-8", "-1");
            return;
        }
        StringBuilder b = new StringBuilder();
        all("news").filter(p -> r.p("category").isEmpty() || r.p("category").equals(s(p, "cat"))).skip(r.i("offset", 0)).limit(r.i("number", 5)).forEach(p -> {
            String link = "http://portal.example/" + s(p, "slug") + "/", title = esc(s(p, "title"));
            b.append("<div class=\"recent-post\"><div class=\"et-main-image\"><a href=\"").append(link).append("\"><img src=\"http://portal.example/wp-content/uploads/")
                    .append(s(p, "date")).append('/').append(s(p, "slug")).append("-400x250.jpg\" width=\"400\" height=\"250\" alt=\"").append(title)
                    .append("\"></a></div><h2><a href=\"").append(link).append("\">").append(title).append("</a></h2></div>\n");
        });
        r.html(b.toString());
    }

    private static void wall(Req r) throws Exception {
        JsonObject vk = data.getAsJsonObject("vk");
        String owner = s(vk, "owner");
        // Only owner_id is checked here; access_token and v, which the VK API requires for
        // wall.get, are ignored, and count is not capped at 100.
        if (!r.p("owner_id").equals(owner)) {
            r.json(o("error", o("error_code", 100, "error_msg", "One of the parameters specified was missing or invalid: owner_id is incorrect")));
            return;
        }
        r.json(o("response", o("count", vk.getAsJsonArray("posts").size(), "items", arr(list(vk, "posts").skip(r.i("offset", 0)).limit(r.i("count", 20)).map(p -> {
            String base = "http://pp.userapi.com/c" + owner.substring(1) + "/v" + s(p, "id") + "/";
            JsonObject post = o("id", n(p, "id"), "from_id", Long.parseLong(owner), "owner_id", Long.parseLong(owner), "date", n(p, "date"), "text", s(p, "text"));
            JsonArray attachments = arr(Stream.of(
                    p.has("photo") ? o("type", "photo", "photo", o("id", n(p, "id"), "photo_604", base + "photo.jpg")) : null,
                    p.has("video") ? o("type", "video", "video", o("title", s(p, "video"), "photo_800", base + "video.jpg")) : null,
                    p.has("link") ? o("type", "link", "link", o("url", s(p, "link"), "title", s(p, "text"))) : null).filter(a -> a != null));
            if (attachments.size() > 0) post.add("attachments", attachments);
            if (p.has("repost")) post.add("copy_history", arr(Stream.of(o("owner_id", Long.parseLong(owner), "text", s(p, "repost")))));
            return post;
        })))));
    }

    private static void youtube(Req r) throws Exception {
        JsonObject yt = data.getAsJsonObject("youtube");
        // Any non-empty key passes here, while the YouTube Data API rejects invalid keys; the
        // required part parameter and pageToken are not read.
        if (r.p("key").isEmpty() || !r.p("playlistId").equals(s(yt, "playlist"))) {
            int code = r.p("key").isEmpty() ? 400 : 404;
            r.json(code, o("error", o("code", code, "message", code == 400 ? "The request is missing a valid API key."
                    : "The playlist identified with the request's playlistId parameter cannot be found.")));
            return;
        }
        r.json(o("kind", "youtube#playlistItemListResponse", "pageInfo", o("totalResults", yt.getAsJsonArray("videos").size(), "resultsPerPage", r.i("maxResults", 5)),
                "items", arr(list(yt, "videos").limit(r.i("maxResults", 5)).map(v -> o("kind", "youtube#playlistItem", "snippet", o("publishedAt", s(v, "date"),
                        "title", s(v, "title"), "playlistId", s(yt, "playlist"),
                        "thumbnails", o("medium", o("url", "http://i.ytimg.com/vi/" + s(v, "id") + "/mqdefault.jpg", "width", 320, "height", 180)),
                        "resourceId", o("kind", "youtube#video", "videoId", s(v, "id"))))))));
    }
}
