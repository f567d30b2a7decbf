/*
 * Drives the settings screens, the notification poll service, the start-up update prompt, the
 * disable-ads dialog and the crash handler under Robolectric. Each case is checked through what
 * the app leaves behind: stored preferences, posted notifications, started or stopped services and
 * activities, and the dialogs on screen. setUp starts the local test server before each test.
 * poll() and updateDialog() wrap the two flows whose work runs on background threads. download()
 * builds on updateDialog(). Taps, text reads and waits come from the AccountTest and TestSupport
 * helpers.
 */
package ru.elrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elrelix.app.AccountTest.click;
import static ru.elrelix.app.AccountTest.message;
import static ru.elrelix.app.AccountTest.press;
import static ru.elrelix.app.AccountTest.started;
import static ru.elrelix.app.AccountTest.texts;
import static ru.elrelix.app.TestSupport.idleUntil;
import static ru.elrelix.app.TestSupport.prefs;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.service.SyncAnimeService;
import ru.elrelix.app.ui.activity.Main;
import ru.elrelix.app.ui.activity.Settings;
import ru.elrelix.app.ui.activity.setting.Notify;
import ru.elrelix.app.util.ActivityOnCrash;
import stubserver.StubServer;

/** Issue 11: settings, notification settings and polling, the update check, disable-ads and the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    // stubs/server-data.json: new episodes of titles 9 (ts 1503500000), 4 (1503400000) and 7 (1503300000)
    private static final String OPTIONAL = "{\"version_code\":170900,\"min_version_code\":170700,\"update_info\":\"<b>1.7.9</b>\"}";
    /**
     * FORCED differs from OPTIONAL only in min_version_code, 170820 instead of 170700. The tests
     * expect this higher minimum to make the prompt one that cannot be dismissed.
     */
    private static final String FORCED = "{\"version_code\":170900,\"min_version_code\":170820,\"update_info\":\"<b>1.7.9</b>\"}";

    /**
     * The application Robolectric builds for each test. Its shadow records the services and
     * activities that the code under test starts and stops.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The screens and the service make requests as soon as they start, so the server must
        // already answer. pollStopsItselfWhenTheServerCannotBeReached stops it for one test only.
        TestSupport.startServer();
    }

    @Test
    @Config(qualifiers = "h720dp")
    public void settingsStoreWhatTheScreensRead() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        View content = settings.findViewById(android.R.id.content);
        assertTrue(texts(content).contains("Гость"));
        click(content, "Ночной режим");
        click(content, "Компактный вид");
        click(content, "Альтернативный сервер");
        click(content, "Качество видео");
        // The quality dialog is a list. Clicking position 1 is what the check below reads back as
        // video_quality.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idleUntil(() -> true);
        assertTrue(prefs().getBoolean("night_mode", false));
        assertTrue(prefs().getBoolean("compact_style", false));
        // Reading with a default of true means the assertion passes only if the click actually
        // wrote false. A missing key would read as true and fail.
        assertFalse(prefs().getBoolean("alt_server", true));
        // The preference is stored as a string, so it is parsed before being compared with 1.
        assertEquals(1, Integer.parseInt(prefs().getString("video_quality", "0")));

        // every screen takes its dark style from ThemeHelper at its start
        Settings night = Robolectric.buildActivity(Settings.class).setup().get();
        // Built after night_mode was stored, so the adYellow badge colour shows that the new
        // screen picked up the dark style.
        assertEquals(app.getResources().getColor(R.color.adYellow), ThemeHelper.getBadgeNew(night));
        click(night.findViewById(android.R.id.content), "Уведомления");
        assertEquals(".ui.activity.setting.Notify", started(night));
        click(night.findViewById(android.R.id.content), "Гость");
        assertEquals(".ui.activity.Login", started(night));
    }

    @Test
    public void doNotDisturbStopsAndRestartsThePoll() {
        Notify notify = Robolectric.buildActivity(Notify.class).setup().get();
        // The preference fragment is looked up by its tag so the enabled state of the dependent
        // preferences can be read.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) notify.getSupportFragmentManager().findFragmentByTag("preference_fragment");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first so that the count dropping to 0 shows that turning
        // do-not-disturb on clears existing notifications.
        nm.notify(1, new Notification());

        click(notify.findViewById(android.R.id.content), "Не беспокоить");
        assertTrue(prefs().getBoolean("notify_dont_disturb", false));
        assertFalse(fragment.findPreference("notify_sound").isEnabled());
        assertFalse(fragment.findPreference("notify_source").isEnabled());
        assertEquals(0, shadowOf(nm).size());
        // Turning do-not-disturb on must stop the poll service and start nothing in its place.
        assertEquals(SyncAnimeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // The same switch is tapped again, turning it back off. The dependent preferences
        // re-enable and the service is started again.
        click(notify.findViewById(android.R.id.content), "Не беспокоить");
        assertFalse(prefs().getBoolean("notify_dont_disturb", true));
        assertTrue(fragment.findPreference("notify_sound").isEnabled());
        assertEquals(SyncAnimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Starts the service and ends its ten-minute wait, as its comment allows. */
    private ServiceController<SyncAnimeService> poll() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        ServiceController<SyncAnimeService> service = Robolectric.buildService(SyncAnimeService.class).create().startCommand(0, 1);
        // Scans every JVM thread for one in TIMED_WAITING whose stack holds a frame from
        // SyncAnimeService or a nested class; the prefix match covers names such as
        // SyncAnimeService$1. Interrupting that thread ends the sleep early. idleUntil keeps
        // idling until such a thread has been found.
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> {
            boolean waiting = t.getState() == Thread.State.TIMED_WAITING && java.util.Arrays.stream(t.getStackTrace())
                    .anyMatch(f -> f.getClassName().startsWith(SyncAnimeService.class.getName()));
            if (waiting) t.interrupt();
            return waiting;
        }));
        return service;
    }

    private ShadowNotificationManager notifications() {
        // Looked up again on each call, so checks inside idleUntil lambdas see the current count.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pollPostsOneNotificationPerNewTitle() {
        // This timestamp lies between the server data entries for title 4 (1503400000) and title 7
        // (1503300000).
        prefs().edit().putLong("last_timestamp", 1503350000L).commit();
        ServiceController<SyncAnimeService> service = poll();
        idleUntil(() -> notifications().size() == 3 && shadowOf(service.get()).isStoppedBySelf());
        // Notification 1 is the one whose tap opens title 9, the newest entry.
        Notification first = notifications().getNotification(1);
        assertEquals("Вышла новая 8 серия", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(first.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("[8 из "));
        // The large icon is expected to be the poster scaled to a square.
        android.graphics.drawable.Drawable poster = first.getLargeIcon().loadDrawable(app);
        assertEquals(poster.getIntrinsicHeight(), poster.getIntrinsicWidth());
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals("9", tap.getStringExtra("id"));
        assertEquals("Вышла новая 25 серия", notifications().getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The stored timestamp moves to the newest entry's value, 1503500000, so the next poll
        // starts after it.
        assertEquals(1503500000L, prefs().getLong("last_timestamp", 0));

        // its end asks the receiver to start it again, unless do-not-disturb is on
        service.destroy();
        idleUntil(() -> true);
        assertEquals(SyncAnimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        prefs().edit().putBoolean("notify_dont_disturb", true).commit();
        // A fresh create and destroy with do-not-disturb on must not schedule another start.
        Robolectric.buildService(SyncAnimeService.class).create().destroy();
        idleUntil(() -> true);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pollOfWatchedTitlesAndAnEmptyAnswer() {
        DBHelper helper = new DBHelper(app);
        // One status row for title 7. The test uses only its id; the other arguments are filler
        // values.
        helper.insertStatus(helper.getWritableDatabase(), "7", "t", "d", "g", "y", "du", "c", "i", 1);
        // With notify_source "1" and a timestamp of 1503000000, all three titles are newer, yet
        // the first notification must open title 7, the only inserted row.
        prefs().edit().putString("notify_source", "1").putLong("last_timestamp", 1503000000L).commit();
        ServiceController<SyncAnimeService> service = poll();
        idleUntil(() -> notifications().size() == 2);
        assertEquals("7", shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent().getStringExtra("id"));

        // nothing new since now: Status 666, no notification, the service stops
        prefs().edit().putString("notify_source", "0").putLong("last_timestamp", 0).commit();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ServiceController<SyncAnimeService> empty = poll();
        idleUntil(() -> shadowOf(empty.get()).isStoppedBySelf());
        assertEquals(0, notifications().size());
    }

    @Test
    public void pollStopsItselfWhenTheServerCannotBeReached() {
        // With the server down the request fails, and the service must still stop itself.
        StubServer.stop();
        try {
            ServiceController<SyncAnimeService> service = poll();
            idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        } finally {
            // Restarting in finally brings the server back even if the wait above fails.
            TestSupport.startServer();
        }
    }

    private Dialog updateDialog(String answer) {
        // Sets the server's answer under the key "app" for the update check that Main makes on
        // start.
        StubServer.put("app", answer);
        // Resetting first means the latest dialog can only come from the Main built next.
        ShadowDialog.reset();
        Robolectric.buildActivity(Main.class).setup();
        long end = System.currentTimeMillis() + 1500;
        // Idles for 1.5 seconds of wall-clock time to give the check time to answer.
        idleUntil(() -> System.currentTimeMillis() > end);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog with the update heading counts. Any other dialog, or none, yields null,
        // which the callers read as "no prompt".
        return dialog != null && texts(dialog.getWindow().getDecorView()).contains("Доступно обновление") ? dialog : null;
    }

    @Test
    public void updatePromptIsOptionalForcedOrSkipped() {
        AlertDialog optional = (AlertDialog) updateDialog(OPTIONAL);
        assertTrue(shadowOf(optional).isCancelable());
        // The negative button stores the offered version_code, 170900, as skip_version. The next
        // call with the same answer then shows no prompt.
        press(optional, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(170900, prefs().getInt("skip_version", 0));
        assertNull(updateDialog(OPTIONAL));

        // Replacing 170900 with 171000 offers a version other than the one just skipped.
        AlertDialog forced = (AlertDialog) updateDialog(FORCED.replace("170900", "171000"));
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // An answer offering version_code 170820 with min_version_code 170700 shows no prompt at
        // all.
        assertNull(updateDialog("{\"version_code\":170820,\"min_version_code\":170700}"));
    }

    /**
     * Opens the forced prompt and presses install. When a signer is given, the package manager
     * reports that signer for the file the download writes; with null it reports nothing for that
     * path. Returns the message of the first dialog after the prompt that is no longer the
     * progress text.
     */
    private String download(Signature archiveSigner) {
        AlertDialog prompt = (AlertDialog) updateDialog(FORCED);
        File apk = new File(app.getFilesDir(), "ElrelixApp.apk");
        if (archiveSigner != null) {
            PackageInfo archive = new PackageInfo();
            archive.packageName = app.getPackageName();
            archive.signatures = new Signature[]{archiveSigner};
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        }
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> ShadowDialog.getLatestDialog() != prompt && !"Выполняется загрузка обновления...".equals(message(ShadowDialog.getLatestDialog())));
        return message(ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateInstallsOnlyAnArchiveOfTheSameSigner() {
        // the installed app's signer, as a device would hold it
        Signature own = new Signature("0a0b0c");
        // Gives the installed package a known signature so the downloaded archive's signer can be
        // compared with it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{own};
        // With no signer reported for the archive, the download is reported as failed and its file
        // must be gone.
        assertEquals("Не удалось загрузить обновление.", download(null));
        assertFalse(new File(app.getFilesDir(), "ElrelixApp.apk").exists());

        assertTrue(download(own).startsWith("Обновление загружено."));
        Intent install = shadowOf(app).getNextStartedActivity();
        while (install != null && !Intent.ACTION_VIEW.equals(install.getAction())) install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the installer opens the checked file in the app's own folder, which no other app can write
        assertEquals(Uri.fromFile(new File(app.getFilesDir(), "ElrelixApp.apk")), install.getData());
    }

    private Main mainWithDisableAds() {
        // Builds Main and taps the disable-ads menu item, which opens the dialog the tests read.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.disable_ads);
        return main;
    }

    @Test
    public void disableAdsDependsOnTheUser() {
        mainWithDisableAds();
        // As a guest, the dialog's button only shows the login message.
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        assertEquals("Чтобы купить отключение рекламы, Вы должны авторизоваться в приложении.", message(ShadowDialog.getLatestDialog()));

        // acc_login is stored URL-encoded: the link encodes "Совёнок" once, the dialog shows it as it is
        String owl = "%D0%A1%D0%BE%D0%B2%D1%91%D0%BD%D0%BE%D0%BA";
        TestSupport.login("7", owl, "x");
        Main user = mainWithDisableAds();
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        // The link carries the stored login as it is, not encoded a second time.
        assertEquals("http://media-app.example/buy/?name=" + owl, started(user));
        // Waits for user 7's privilege answer so it cannot overwrite the value set for user 12
        // below.
        TestSupport.idleUntil(() -> prefs().contains("privileged_user"));  // user 7's own check has answered

        TestSupport.login("12", owl, "x");
        // A privileged user gets a dialog showing the decoded name instead of the buy link.
        prefs().edit().putBoolean("privileged_user", true).commit();
        mainWithDisableAds();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Совёнок"));
    }

    @Test
    public void crashRestartsTheAppFromItsLauncher() {
        // install sets the process-wide default handler, so the previous one is restored in
        // finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Starting from no handler means the handler read back below is the one install set.
            Thread.setDefaultUncaughtExceptionHandler(null);
            ActivityOnCrash.install(Robolectric.buildActivity(Main.class).setup().get());
            // Calls the handler directly, as if the main thread had thrown.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("crash"));
            Intent restart = shadowOf(app).getNextStartedActivity();
            assertEquals("ru.elrelix.app.Splash", restart.getComponent().getClassName());
            // Masks the flags so only the two task flags are compared; other flags may be set as
            // well.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            // After scheduling the restart, the handler must kill the current process.
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
