/*
 * Drives the login screen, the skip and VK login paths, the drawer header and the account settings
 * under Robolectric against a local HTTP server. Results are checked through started intents,
 * dialogs and the shared preferences. The helpers find views by their shown text, click them as a
 * user would and let the main looper run what was queued. Steps that go to the network end in
 * idleUntil waits on a condition instead of fixed delays. One test swaps the process-wide default
 * ResponseCache and restores it in a finally block; another clears a static field of Account to
 * mimic a new process.
 */
package ru.elrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elrelix.app.TestSupport.idleUntil;
import static ru.elrelix.app.TestSupport.prefs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.elrelix.app.ui.activity.Login;
import ru.elrelix.app.ui.activity.Main;
import ru.elrelix.app.ui.activity.setting.Account;

/** Issue 5: log in, skip, VK login, the drawer header and the account screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    // stubs/server-data.json: Kitsune (id 7, 3 favourites, linked to VK as kitsune@mail.ru), Shinigami (id 12, privileged)

    @Before
    public void setUp() {
        // Each test needs the server, so it is started before each one runs.
        TestSupport.startServer();
    }

    /**
     * Collects, depth first, the texts of shown TextViews under a view. Children of a hidden group
     * are visited but add nothing, because isShown is false for them too.
     */
    static List<String> texts(View view) {
        List<String> all = new ArrayList<>();
        if (view.isShown() && view instanceof TextView) all.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return all;
    }

    /** Clicks the row (or the view) that shows the text or the content description, as a finger would. */
    static void click(View root, String text) {
        // At least one view must match the text or content description, or get(0) throws.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View view = found.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idleUntil(() -> true);
    }

    /**
     * Works for both the support and the platform AlertDialog, whose getButton methods are
     * separate.
     */
    static void press(Dialog dialog, int button) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button) : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        idleUntil(() -> true);
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Types the login and password into a fresh Login and presses the auth button. The result
     * arrives later, so callers wait on it.
     */
    static Login login(String login, String password) {
        Login activity = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) activity.findViewById(R.id.loginField)).setText(login);
        ((EditText) activity.findViewById(R.id.passwordField)).setText(password);
        activity.findViewById(R.id.authButton).performClick();
        return activity;
    }

    /** The alert Helper.Alert shows after a failed login. */
    static String loginAlert(String login, String password) {
        login(login, password);
        // Waits until the latest dialog is a showing support AlertDialog before its message is
        // read.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return message(ShadowDialog.getLatestDialog());
    }

    /**
     * Returns the short class name of the next started activity, its data URL when the intent has
     * no component, or null when nothing was started. Each call takes one intent off the started
     * queue.
     */
    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getDataString() : next.getComponent().getShortClassName();
    }

    @Test
    public void logInWithPasswordShowsTheUserAndHisFavouritesCount() {
        Login login = login("Kitsune", "lisa2017");
        // Login finishes itself once it has started Main.
        idleUntil(login::isFinishing);
        assertEquals(".ui.activity.Main", started(login));
        assertEquals("Kitsune", prefs().getString("acc_login", null));
        assertEquals("7", prefs().getString("acc_user", null));
        // The stored password is a 32-character value, not the 8 characters typed.
        assertEquals(32, prefs().getString("acc_password", "").length());
        assertEquals("http://online.elrelix.com/uploads/fotos/foto_7.jpg", prefs().getString("acc_avatar", null));

        View decor = TestSupport.openDrawer(Robolectric.buildActivity(Main.class).setup().get());
        assertTrue(texts(decor).contains("Kitsune"));
        ArrayList<View> bookmarks = new ArrayList<>();
        decor.findViewsWithText(bookmarks, "Закладки", View.FIND_VIEWS_WITH_TEXT);
        // The label's parent is the whole drawer row, which also holds the count.
        View row = (View) bookmarks.get(0).getParent();
        // The favourites count fills in after the drawer opens, so the test waits for "3" instead
        // of asserting at once.
        idleUntil(() -> texts(row).contains("3"));
    }

    @Test
    public void logInPostsThePasswordOverTlsNotInTheUrl() {
        List<String> requests = new CopyOnWriteArrayList<>();
        // HttpURLConnection asks the default ResponseCache about each request before sending it,
        // so this cache records every method and URI. Returning null from get lets the request go
        // out, and null from put stores nothing.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                requests.add(method + " " + uri);
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            idleUntil(login("Kitsune", "lisa2017")::isFinishing);
        } finally {
            // Restored in finally, because the default cache is shared by the whole process.
            ResponseCache.setDefault(null);
        }
        // The auth call must be a POST to the https account.doAuth endpoint, and the password must
        // appear in no recorded URI. The recorded list is printed on failure.
        assertTrue(requests.toString(), requests.contains("POST https://api.service.example/v4/account.doAuth"));
        assertFalse(requests.toString().contains("lisa2017"));
    }

    @Test
    public void loginErrorsShowTheirAlerts() {
        // An empty password, a wrong password and an unknown login each give their own alert.
        assertEquals("Заполните логин и пароль.", loginAlert("Kitsune", ""));
        assertEquals("Неверный пароль.", loginAlert("Kitsune", "lisa2018"));
        assertEquals("Пользователь с таким логином не найден.", loginAlert("Nobody", "x"));
        // After all three failures, no user id has been stored.
        assertEquals("", prefs().getString("acc_user", ""));
    }

    @Test
    public void skipOpensMainAsGuestAndRegisterOpensTheSitePage() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.tvReg).performClick();
        // The register link starts a view intent with no component, so started returns its URL.
        // The URL is then fetched to check that it serves the registration page.
        String register = started(login);
        assertEquals("http://online.portal.example/index.php?do=register", register);
        assertTrue(get(register).contains("Регистрация"));

        login.findViewById(R.id.skipAuth).performClick();
        // Skip asks first; confirming sets skip_auth, starts Main and finishes Login.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("skip_auth", false));
        assertEquals(".ui.activity.Main", started(login));
        assertTrue(login.isFinishing());
    }

    static String get(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void vkLoginTakesTheSiteCookies() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.VKAuth).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The WebView dialog fragment appears under the tag vk_auth only after the confirmation,
        // hence the wait.
        idleUntil(() -> login.getSupportFragmentManager().findFragmentByTag("vk_auth") != null);
        View dialog = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("vk_auth")).getView();
        WebView webView = (WebView) dialog.findViewById(R.id.webView);
        String start = shadowOf(webView).getLastLoadedUrl();
        assertEquals("https://online.example/engine/modules/vauth/auth.php?auth_site=vkontakte", start);

        // the browser's part: the VK form is sent, the site sets its cookies and returns to its root
        HttpURLConnection c = (HttpURLConnection) new URL(start).openConnection();
        // The form is posted here with HttpURLConnection. The redirect is not followed, so its
        // Location header, the site root, can be read.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("email=kitsune@mail.ru&pass=lisa2017".getBytes(StandardCharsets.UTF_8));
        }
        String root = c.getHeaderField("Location");
        assertEquals("https://online.example/", root);
        // Header index 0 is the status line, whose key is null, so the scan starts at 1 and stops
        // at the first missing key. Each Set-Cookie goes into CookieManager for the root URL.
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++)
            if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) CookieManager.getInstance().setCookie(root, c.getHeaderField(i));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client callbacks are called by hand: onPageStarted shows the loading view, and after
        // onPageFinished on the root, Login goes on to finish.
        client.onPageStarted(webView, root, null);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.loading_auth).getVisibility());
        client.onPageFinished(webView, root);

        idleUntil(login::isFinishing);
        assertEquals(".ui.activity.Main", started(login));
        assertEquals("7", prefs().getString("acc_user", null));
        assertEquals("Kitsune", prefs().getString("acc_login", null));
        // The cookie set by the site must carry the same password value that was stored as
        // acc_password.
        assertTrue(CookieManager.getInstance().getCookie(root).contains("dle_password=" + prefs().getString("acc_password", null)));
    }

    @Test
    public void drawerHeaderLeadsToLoginAccountAndSettings() {
        Main guest = Robolectric.buildActivity(Main.class).setup().get();
        // A guest's profile entry opens a list dialog; its first item starts Login, finishes Main
        // and sets skip_auth to false.
        click(TestSupport.openDrawer(guest), "Профиль");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertEquals(".ui.activity.Login", started(guest));
        assertTrue(guest.isFinishing());
        assertFalse(prefs().getBoolean("skip_auth", true));

        // The same drawer as user 7: the header row now opens Account, and the settings row opens
        // Settings.
        TestSupport.login("7", "Kitsune", "x");
        Main user = Robolectric.buildActivity(Main.class).setup().get();
        View drawer = TestSupport.openDrawer(user);
        click(drawer, "Профиль");
        assertEquals(".ui.activity.setting.Account", started(user));
        click(drawer, "Настройки");
        assertEquals(".ui.activity.Settings", started(user));
    }

    static Account account() {
        return Robolectric.buildActivity(Account.class).setup().get();
    }

    @Test
    public void accountShowsTheUserAndStoresTheCoverChoice() {
        TestSupport.login("7", "Kitsune", "x");
        prefs().edit().putString("acc_avatar", "http://online.elrelix.com/uploads/fotos/foto_7.jpg").commit();
        Account account = account();
        View content = account.findViewById(android.R.id.content);
        assertEquals("Kitsune", ((TextView) account.findViewById(R.id.toolbar_title)).getText().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) account.getSupportFragmentManager().findFragmentByTag("preference_fragment");
        // The privileged badge switch is disabled for user 7, who is not privileged.
        assertFalse(fragment.findPreference("badge_privileged_user").isEnabled());

        click(content, "Обложка");
        // Item 1 of the cover dialog starts a chooser whose EXTRA_INTENT is ACTION_PICK. The
        // returned file URI is stored as a path, and pref_cover becomes 1; item 0 later sets it
        // back to 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/cover.png")));
        assertEquals("/sdcard/cover.png", prefs().getString("cover", null));
        assertEquals(1, prefs().getInt("pref_cover", 0));

        click(content, "Обложка");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, prefs().getInt("pref_cover", 1));
    }

    // the process killed in the background: the restored fragment is created before onCreate sets the static prefs
    @Test
    public void accountComesBackAfterTheProcessWasKilled() {
        TestSupport.login("7", "Kitsune", "x");
        prefs().edit().putString("acc_avatar", "http://online.elrelix.com/uploads/fotos/foto_7.jpg").commit();
        ActivityController<Account> before = Robolectric.buildActivity(Account.class).setup();
        Bundle saved = new Bundle();
        before.pause().saveInstanceState(saved).stop();
        // Nulling the static field mimics a fresh process, and the bundle from the first instance
        // makes the second restore its preference fragment.
        ReflectionHelpers.setStaticField(Account.class, "prefs", null);
        Account account = Robolectric.buildActivity(Account.class).setup(saved).get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) account.getSupportFragmentManager().findFragmentByTag("preference_fragment");
        assertFalse(fragment.findPreference("badge_privileged_user").isEnabled());
    }

    @Test
    public void privilegedUserGetsTheBadgeSwitch() {
        Login login = login("Shinigami", "ryuk1234");
        idleUntil(login::isFinishing);
        Robolectric.buildActivity(Main.class).setup();
        // privileged_user turns true only some time after Main has started, so Account is opened
        // after this wait.
        idleUntil(() -> prefs().getBoolean("privileged_user", false));
        Account account = account();
        click(account.findViewById(android.R.id.content), "Значок привилегированного пользователя");
        // One click on the badge switch turns on both badge_privileged_user and badge_client.
        assertTrue(prefs().getBoolean("badge_privileged_user", false));
        assertTrue(prefs().getBoolean("badge_client", false));
    }

    @Test
    public void logoutResetsTheAccountAndLoginClearsIt() {
        TestSupport.login("12", "Shinigami", "x");
        // Prefills a privileged user with a badge and a cover choice, so the logout can be seen
        // resetting each of them.
        prefs().edit().putString("acc_avatar", "http://online.elrelix.com/uploads/fotos/foto_12.jpg")
                .putBoolean("privileged_user", true).putBoolean("badge_privileged_user", true).putInt("pref_cover", 1).commit();
        Account account = account();
        click(account.findViewById(android.R.id.content), "Выйти из аккаунта");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(".ui.activity.Login", started(account));
        assertTrue(account.isFinishing());
        assertFalse(prefs().getBoolean("privileged_user", true));
        assertFalse(prefs().getBoolean("badge_privileged_user", true));
        assertEquals(0, prefs().getInt("pref_cover", 1));

        // The stored credentials and avatar are checked only after a Login has been created.
        Robolectric.buildActivity(Login.class).setup();
        assertNull(prefs().getString("acc_user", null));
        assertNull(prefs().getString("acc_login", null));
        assertNull(prefs().getString("acc_password", null));
        assertNull(prefs().getString("acc_avatar", null));
    }
}
