// Stand-in for the notification and update services: api.service.example v4 notify.getUpdates
// (new episodes since a timestamp, optionally only the watched ids) and info.getUpdate, and the
// update file on media-app.example (an archive this stand-in signs with no key, so the app's signer
// check refuses it), and the page that sells the ad switch-off (unpaid).
package stubserver;

import static stubserver.Req.o;
import static stubserver.StubServer.*;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Settings {

    static void register() {
        route(API, "/v4/notify.getUpdates", r -> {
            long since = r.p("timestamp").matches("\\d+") ? Long.parseLong(r.p("timestamp")) : 0;
            List<String> watched = r.p.containsKey("entries") ? Arrays.asList(r.p("entries").split(",")) : null;
            List<JsonObject> l = all("updates").filter(u -> n(u, "ts") > since && (watched == null || watched.contains(s(u, "id")))).toList();
            r.json(o("Status", l.isEmpty() ? 666 : 200, "Responce", o("Timestamp", l.stream().mapToLong(u -> n(u, "ts")).max().orElse(since),
                    "Anime", arr(l.stream().map(u -> {
                        JsonObject t = title(s(u, "id")).deepCopy();
                        t.addProperty("ep", n(u, "ep"));
                        return o("Id", n(t, "id"), "Title", full(t), "Image", o("Url", poster(t)));
                    })))));
        });
        route(API, "/v4/info.getUpdate", r -> r.json(data.get("app")));
        route("media-app.example", "/upload/app-release.apk", r -> {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(b)) {
                zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
                zip.write(("Manifest-Version: 1.0\nVersion-Code: " + n(data.getAsJsonObject("app"), "version_code") + "\n").getBytes(StandardCharsets.UTF_8));
            }
            r.send(200, "application/vnd.android.package-archive", b.toByteArray());
        });
        // the buy page of the ad switch-off: a billing stand-in, so nothing is ever paid
        route("media-app.example", "/buy/", r -> {
            JsonObject u = user(r.p("name"));
            r.html("<html><body><h3>Отключение рекламы</h3><p>" + (u == null ? "Пользователь не найден" : esc(s(u, "login"))
                    + (u.has("priv") ? ": реклама уже отключена" : ": оплата сейчас недоступна")) + "</p></body></html>");
        });
    }
}
