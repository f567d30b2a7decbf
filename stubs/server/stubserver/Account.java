// Stand-in for the account services: api.service.example v4 account.doAuth, account.doVKAuth and
// info.checkUserIsPrivileged, and the site online.example whose VK login page sets the
// dle_user_id / dle_password cookies and returns to the site's root (over the same scheme), and the
// registration page on online.portal.example. account.doAuth takes login and password from the query
// or the POST form body.
package stubserver;

import static stubserver.Req.o;
import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsExchange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class Account {

    static void register() {
        route(API, "/v4/account.doAuth", r -> {
            String login = r.p("login"), pw = r.p("password");
            JsonObject u = user(login);
            String m = login.isBlank() ? "Invalid Login" : pw.isBlank() ? "Invalid Password" : u == null ? "Wrong Login"
                    : !pw.equals(s(u, "pw")) ? "Wrong Password" : "Success";
            r.json(o("Responce", u == null || !m.equals("Success") ? o("Message", m) : o("Message", m, "ID", s(u, "id"),
                    "Login", URLEncoder.encode(s(u, "login"), StandardCharsets.UTF_8), "Password", hash(u), "Avatar", avatar(s(u, "login")))));
        });
        route(API, "/v4/account.doVKAuth", r -> {
            JsonObject u = r.apiUser();
            r.json(o("Responce", u == null ? o("Message", "Unknown Error") : o("Message", "Success",
                    "Login", URLEncoder.encode(s(u, "login"), StandardCharsets.UTF_8), "Avatar", avatar(s(u, "login")))));
        });
        route(API, "/v4/info.checkUserIsPrivileged", r -> {
            JsonObject u = find("users", "id", r.p("user_id"));
            r.json(o("Status", u == null ? "666" : "200", "Responce", o("Message", u != null && u.has("priv") ? 1 : 0)));
        });
        route("online.example", "/engine/modules/vauth/auth.php", Account::vk);
        route("online.example", "/", Account::home);
        route("online.example", "/index.php", Account::home);
        route("online.portal.example", "/index.php", Account::register);
    }

    /** The site's registration page (Login's link): a free login and a password make a new user with no favourites. */
    private static void register(Req r) throws Exception {
        String name = r.p("name"), pw = r.p("password1");
        boolean ok = !name.isEmpty() && !pw.isEmpty() && user(name) == null;
        if (ok) data.getAsJsonArray("users").add(o("id", nextId(all("users")), "login", name, "pw", pw, "fav", new JsonArray()));
        r.html("<html><body><h3>Регистрация</h3>" + (ok ? "<p>Пользователь " + esc(name) + " зарегистрирован</p>" : (name.isEmpty() ? "" : "<p>Логин занят или пароль пуст</p>")
                + "<form method=\"post\" action=\"/index.php?do=register\"><input name=\"name\" placeholder=\"Логин\">"
                + "<input name=\"password1\" type=\"password\" placeholder=\"Пароль\"><button>Зарегистрироваться</button></form>") + "</body></html>");
    }

    /** The VK sign-in: a user linked to VK (users[].vk) signs in with that e-mail and the password. */
    private static void vk(Req r) throws Exception {
        JsonObject u = all("users").filter(x -> r.p("email").equalsIgnoreCase(s(x, "vk")) && r.p("pass").equals(s(x, "pw"))).findFirst().orElse(null);
        if (u == null) {
            r.html("<html><body><h3>Вход через ВКонтакте</h3>" + (r.p("email").isEmpty() ? "" : "<p>Неверный логин или пароль</p>")
                    + "<form method=\"post\" action=\"/engine/modules/vauth/auth.php?auth_site=vkontakte\">"
                    + "<input name=\"email\" placeholder=\"Телефон или email\"><input name=\"pass\" type=\"password\" placeholder=\"Пароль\">"
                    + "<button>Войти</button></form></body></html>");
            return;
        }
        r.ex.getResponseHeaders().add("Set-Cookie", "dle_user_id=" + s(u, "id") + "; path=/");
        r.ex.getResponseHeaders().add("Set-Cookie", "dle_password=" + hash(u) + "; path=/");
        r.ex.getResponseHeaders().add("Set-Cookie", "dle_newpm=0; path=/");
        r.redirect((r.ex instanceof HttpsExchange ? "https" : "http") + "://online.example/");
    }

    private static void home(Req r) throws Exception {
        JsonObject u = r.siteUser();
        r.html("<html><body><h3>Elrelix</h3><p>" + (u == null ? "Вы не вошли" : "Вы вошли как " + esc(s(u, "login"))) + "</p></body></html>");
    }
}
