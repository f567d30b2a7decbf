/*
 * Robolectric tests drive the Details card from three entry points: a feed item extra, an id extra
 * loaded from the server, and a browsable VIEW link. They check the header texts, the info line,
 * stars versus a text grade, and the overlays. setUp starts the server and opens a writable
 * DBHelper database that tearDown closes, and all favourite, status and vote assertions read
 * through that handle. Logged-in tests call TestSupport.login with user id 7 and HASH, and
 * favCheck asks the server with the same pair to confirm server-side favourite state. text and
 * shown read a TextView's text and a view's visibility; byId returns only after the title has
 * loaded.
 */
package ru.elrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.model.AnimeItem;
import ru.elrelix.app.ui.activity.DetailFullInfo;
import ru.elrelix.app.ui.activity.Details;
import ru.elrelix.app.ui.activity.ImageFull;
import ru.elrelix.app.ui.activity.Main;
import ru.elrelix.app.ui.activity.Torrents;
import ru.elrelix.app.ui.fragment.BestComments;
import ru.elrelix.app.ui.fragment.RecentQuestions;
import stubserver.StubServer;

/** The title card: opening it three ways, favourites, full info, poster, popup, chronology, rating, ad. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    // Kitsune (users[0] of the data file): id 7, the site's dle_password hash of "lisa2017"
    private static final String HASH = "9e06733858864ef137ab4a2461141d25";
    private Context app;
    private DBHelper dbHelper;
    /**
     * Opened in setUp and closed in tearDown, so each test reads the database through a fresh
     * handle.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // Restarted before each test because networkFailureHidesTheLoadingOverlayAndSaysSo stops
        // it.
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        dbHelper = new DBHelper(app);
        db = dbHelper.getWritableDatabase();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Every item gets id 3, the same thumbnail, genres, 870 votes and 13 episodes. Only title,
     * year, country, rating type and grade vary, and the title-splitting and rating tests vary
     * exactly these.
     */
    private static AnimeItem feed(String title, String year, String country, int rType, String grade) {
        AnimeItem item = new AnimeItem();
        item.setId("3");
        item.setTitleFull(title);
        item.setThumbnail("http://online.elrelix.com/uploads/posts/3.jpg");
        item.setDescription("Описание");
        item.setGenre("Боевик, Комедия, Школа");
        item.setRType(rType);
        item.setVotes("870");
        item.setGrade(grade);
        item.setYear(year);
        item.setCountry(country);
        item.setEpisodes("13");
        item.setDuber("AniDUB");
        item.setTranslator("AniDUB");
        return item;
    }

    /**
     * A rated item (type 1, grade 4.5) with both a Russian and an English part and a "[13 из 13]"
     * bracket. The favourite, full-info, embedded-block and ad tests reuse it.
     */
    private static final AnimeItem HERO = feed("Моя геройская академия / Boku no Hero Academia [13 из 13]", "2016", "Япония", 1, "4.5");

    private Details start(Intent intent) {
        // setup() runs the whole create-to-resume lifecycle and makes the activity visible, so
        // views and listeners exist before a test touches them.
        return Robolectric.buildActivity(Details.class, intent).setup().get();
    }

    private Details fromFeed(AnimeItem item) {
        return start(new Intent(app, Details.class).putExtra("feed", item));
    }

    /** Opens the card by id and waits for titles.info. */
    private Details byId(String id) {
        Details d = start(new Intent(app, Details.class).putExtra("id", id));
        // The card loads asynchronously and ruTitle stays empty until the reply is shown, so a
        // non-empty title is the readiness signal.
        TestSupport.idleUntil(() -> text(d, R.id.ruTitle).length() > 0);
        return d;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String favCheck(String id) {
        // Asks the server directly, with user id 7 and HASH, and returns element 1 of JSONParse's
        // result. Callers search that text for "Message":1 (favourite) or "Message":0 (not).
        return Helper.JSONParse(true, API.favCheck(id, "7", HASH), "GET", null)[1];
    }

    @Test
    public void opensFromCatalogueCardWithTitlesInfoAndRating() {
        // Committed before Main is built, so the activity sees it from creation on.
        TestSupport.prefs().edit().putBoolean("notify_dont_disturb", true).commit();
        Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("drawerItemId", 1)).setup().get();
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.recycler_view);
        TestSupport.idleUntil(() -> rv.findViewHolderForAdapterPosition(0) != null);
        ((ru.elrelix.app.holder.TitleList) rv.findViewHolderForAdapterPosition(0)).cardView.performClick();
        // The click only records the Intent in Main's shadow; the test then starts Details itself
        // with that Intent.
        Details d = start(shadowOf(main).getNextStartedActivity());
        assertEquals("Стальной алхимик: Братство", text(d, R.id.ruTitle));
        assertEquals("Fullmetal Alchemist: Brotherhood", text(d, R.id.entitle));
        assertEquals("2009 • 64 эп. • Приключения, Драма, Фэнтези, Боевик\nОзвучка: AniDUB", text(d, R.id.info));
        assertTrue(text(d, R.id.description).startsWith("Братья Элрики"));
        assertTrue(shown(d, R.id.ratingBar));
        assertEquals(5f, ((RatingBar) d.findViewById(R.id.ratingBar)).getRating(), 0); // 4.9 in half stars
        // When stars show, neither the text grade nor the loading overlay may be visible.
        assertFalse(shown(d, R.id.onRating) || shown(d, R.id.loadLayout));
    }

    @Test
    public void titleSplittingInfoLineAndTextRatingRules() {
        // episodes still airing: the whole "a из b"
        Details d = fromFeed(feed("Созданный в Бездне / Made in Abyss [8 из 13]", "2017", "Япония", 1, "4.8"));
        assertTrue(text(d, R.id.info).startsWith("2017 • 8 из 13 эп."));
        // no brackets: the country instead of episodes; no English part: its line is hidden
        d = fromFeed(feed("Тетрадь смерти", "2015", "Япония", 0, "+15"));
        assertEquals("Тетрадь смерти", text(d, R.id.ruTitle));
        assertFalse(shown(d, R.id.entitle));
        assertTrue(text(d, R.id.info).startsWith("2015 • Япония •"));
        // rating type 0: the grade as text, no stars
        assertTrue(shown(d, R.id.onRating));
        assertEquals("+15", text(d, R.id.onRating));
        assertFalse(shown(d, R.id.ratingBar));
        // an unknown year or country hides the info line
        d = fromFeed(feed("Тетрадь смерти / Death Note", "Неизвестно", "Япония", 1, "4.1"));
        assertFalse(shown(d, R.id.info));
    }

    @Test
    public void opensByIdFromServerWithAndWithoutRating() {
        Details d = byId("3");
        assertEquals("Моя геройская академия", text(d, R.id.ruTitle));
        assertEquals("Boku no Hero Academia", text(d, R.id.entitle));
        assertTrue(text(d, R.id.info).startsWith("2016 • 13 эп."));
        assertTrue(text(d, R.id.description).startsWith("Изуку Мидория"));
        // Unlike 4.9, a grade of 4.5 already falls on a half-star step, so it is shown exactly.
        assertEquals(4.5f, ((RatingBar) d.findViewById(R.id.ratingBar)).getRating(), 0);
        // a title nobody rated yet: empty stars, and the full info hides its rating block
        d = byId("2");
        assertEquals("Моя геройская академия 3", text(d, R.id.ruTitle));
        assertTrue(text(d, R.id.info).contains("0 из 25 эп."));
        assertEquals(0f, ((RatingBar) d.findViewById(R.id.ratingBar)).getRating(), 0);
        // The Intent that rvFullInfo starts is replayed by hand to build DetailFullInfo.
        d.findViewById(R.id.rvFullInfo).performClick();
        DetailFullInfo full = Robolectric.buildActivity(DetailFullInfo.class, shadowOf(d).getNextStartedActivity()).setup().get();
        assertFalse(shown(full, R.id.ratingLayout));
        // rating type 0 from the server: the grade as text, no stars
        d = byId("10");
        assertEquals("+4", text(d, R.id.onRating));
        assertFalse(shown(d, R.id.ratingBar));
    }

    @Test
    public void unknownIdLeavesTheLoadingOverlay() throws Exception {
        // An id the server doesn't know. Only the outcome is checked: the overlay stays up and the
        // title stays empty.
        Details d = start(new Intent(app, Details.class).putExtra("id", "999"));
        long end = System.currentTimeMillis() + 1500;
        // A wall-clock deadline turns idleUntil into a plain 1.5 s run of the looper, giving any
        // reply time to arrive.
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(shown(d, R.id.loadLayout));
        assertEquals("", text(d, R.id.ruTitle));
    }

    @Test
    public void networkFailureHidesTheLoadingOverlayAndSaysSo() {
        // With the server stopped, the id request fails at connection; the finally block restarts
        // it for the tests that follow.
        StubServer.stop();
        try {
            Details d = start(new Intent(app, Details.class).putExtra("id", "1"));
            // Matched against the string resource rather than a literal, so the check follows the
            // app's own text.
            TestSupport.idleUntil(() -> app.getString(R.string.error_try_again_later).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(shown(d, R.id.loadLayout));
        } finally {
            TestSupport.startServer();
        }
    }

    @Test
    public void opensByDeepLink() {
        Uri link = Uri.parse("http://site.example/4-moya-geroyskaya-akademiya-2.html");
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity proves that the manifest routes a browsable http link of this shape to
        // Details.
        assertEquals(Details.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // setClass keeps the link as the Intent's data, so the card loads from the Uri alone.
        Details d = start(view.setClass(app, Details.class));
        TestSupport.idleUntil(() -> text(d, R.id.ruTitle).length() > 0);
        assertEquals("Моя геройская академия 2", text(d, R.id.ruTitle));
    }

    @Test
    public void guestFavouriteDialogAndQuickToggleUseTheLocalDb() {
        Details d = fromFeed(HERO);
        d.findViewById(R.id.favorite).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(2);
        // Drains pending main-looper work, such as the spinner's selection callback, before the
        // positive button reads the dialog.
        TestSupport.idleUntil(() -> true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> true);
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
        assertTrue(dbHelper.checkFavExists(db, "3"));
        // Guest path: both the favourite row and status 2, shown as "Просмотрено", land in the
        // local database.
        assertEquals(2, dbHelper.getFavStatus(db, "3"));
        assertEquals("Просмотрено", text(d, R.id.favStatus));

        // A long click removes the favourite straight away, with no dialog.
        d.findViewById(R.id.favorite).performLongClick();
        assertEquals("\"Моя геройская академия\" удален из списка избранного", ShadowToast.getTextOfLatestToast());
        assertFalse(dbHelper.checkFavExists(db, "3"));
        // the status stays after the favourite is removed
        assertEquals(2, dbHelper.getFavStatus(db, "3"));
    }

    @Test
    public void userFavouriteIsCheckedAddedAndDeletedOnTheServer() {
        TestSupport.login("7", "Kitsune", HASH);
        Details d = byId("3");
        // Waits until the server's favourite check has finished and the progress bar has given way
        // to the button.
        TestSupport.idleUntil(() -> shown(d, R.id.favorite) && !shown(d, R.id.favProgressBar));
        d.findViewById(R.id.favorite).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Unchecked, because the server does not yet report this title as a favourite for user 7.
        assertFalse(((CheckBox) dialog.findViewById(R.id.checkBox)).isChecked());
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        TestSupport.idleUntil(() -> true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The add runs in the background, so the test polls the server itself until it reports the
        // favourite.
        TestSupport.idleUntil(() -> favCheck("3").contains("\"Message\":1"));
        // the status is kept on the device, the favourite on the server only
        assertEquals(1, dbHelper.getFavStatus(db, "3"));
        assertEquals("Смотрю", text(d, R.id.favStatus));

        d.findViewById(R.id.favorite).performLongClick();
        assertEquals("\"Моя геройская академия\" удален из списка избранного", ShadowToast.getTextOfLatestToast());
        TestSupport.idleUntil(() -> favCheck("3").contains("\"Message\":0"));
        // For a logged-in user no local favourite row is written, before or after the delete.
        assertFalse(dbHelper.checkFavExists(db, "3"));
    }

    @Test
    public void fullInfoPosterPopupAndCopy() {
        Details d = fromFeed(HERO);
        d.findViewById(R.id.rvFullInfo).performClick();
        Intent info = shadowOf(d).getNextStartedActivity();
        DetailFullInfo full = Robolectric.buildActivity(DetailFullInfo.class, info).setup().get();
        assertEquals("Моя геройская академия", text(full, R.id.toolbar_title));
        assertEquals("Страна: Япония", text(full, R.id.country));
        assertEquals("Перевод: AniDUB", text(full, R.id.translation));
        // The grade 4.5 and 870 votes from HERO produce the "из 5" and "Голосов:" lines.
        assertEquals("4.5 из 5", text(full, R.id.grade));
        assertEquals("Голосов: 870", text(full, R.id.votes));
        assertTrue(shown(full, R.id.ratingLayout));

        d.findViewById(R.id.thumbnail).performClick();
        Intent poster = shadowOf(d).getNextStartedActivity();
        // The poster tap passes the thumbnail URL unchanged as the url extra.
        assertEquals("http://online.elrelix.com/uploads/posts/3.jpg", poster.getStringExtra("url"));
        ImageFull image = Robolectric.buildActivity(ImageFull.class, poster).setup().get();
        image.findViewById(R.id.imageView).performLongClick();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the long-press menu saves the image: one DownloadManager request is queued and
        // a toast follows.
        save.getListView().performItemClick(null, 0, 0);
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());

        d.findViewById(R.id.popup).performClick();
        // The popup's menu is a ListView inside the latest PopupWindow. Item 0 starts a chooser,
        // and the Intent it wraps carries the share text.
        ListView menu = TestSupport.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(null, 0, 0);
        Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text combines the Russian part of the title with a newsid link that uses the
        // item's id, 3.
        assertEquals("Смотри «Моя геройская академия» онлайн: http://site.example/?newsid=3", share.getStringExtra(Intent.EXTRA_TEXT));

        // Long-pressing the English title copies it to the clipboard and shows a toast.
        d.findViewById(R.id.entitle).performLongClick();
        assertEquals("Boku no Hero Academia", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("Скопировано", ShadowToast.getTextOfLatestToast());
    }

    private ListView chronology(Details d) {
        // Opens the dialog tagged "chronology". The method returns only once its progress bar is
        // GONE, that is, once the list has loaded or the empty view has been chosen.
        d.findViewById(R.id.chronology).performClick();
        TestSupport.idleUntil(() -> true);
        DialogFragment f = (DialogFragment) d.getSupportFragmentManager().findFragmentByTag("chronology");
        View root = f.getView();
        TestSupport.idleUntil(() -> root.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return (ListView) root.findViewById(R.id.listView);
    }

    @Test
    public void chronologyListsRelatedTitlesAndOpensThem() {
        Details d = byId("3");
        ListView list = chronology(d);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Three related titles; the first row is this card's own title.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertEquals("Моя геройская академия / Boku no Hero Academia [13 из 13]", ((TextView) first).getText().toString());
        // the card's own title is not a link
        assertFalse(first.hasOnClickListeners());
        // Any other row opens a new Details with that row's id as a string extra, here "4".
        second.performClick();
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(Details.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("id"));
    }

    @Test
    public void chronologyEmptyForStatus666() {
        Details d = byId("1");
        ListView list = chronology(d);
        // The empty view sits beside the list in the fragment's root, so it is looked up through
        // the list's parent.
        View root = (View) list.getParent();
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_chronology).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void userRatesTheTitleOnceAndItIsRemembered() {
        // a guest gets no rating block
        assertNull(byId("3").getSupportFragmentManager().findFragmentById(R.id.rating));

        TestSupport.login("7", "Kitsune", HASH);
        Details d = byId("3");
        // The rating block is added only after login and after the card has loaded, so the test
        // waits for it.
        TestSupport.idleUntil(() -> d.getSupportFragmentManager().findFragmentById(R.id.rating) != null);
        View block = d.getSupportFragmentManager().findFragmentById(R.id.rating).getView();
        TextView info = (TextView) block.findViewById(R.id.ratingInfo);
        TestSupport.idleUntil(() -> info.getText().length() > 0);
        assertEquals("4.5 из 5, Голосов: 870", info.getText().toString());

        RatingBar bar = (RatingBar) block.findViewById(R.id.userRating);
        bar.setRating(1);
        // setRating alone doesn't look like a user tap. Calling the listener with fromUser true
        // sends the vote.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 1, true);
        // Once the server accepts the vote, the count goes from 870 to 871.
        TestSupport.idleUntil(() -> info.getText().toString().endsWith("871"));
        assertEquals("4.5 из 5, Голосов: 871", info.getText().toString());
        assertEquals("Ваш голос учтён", ShadowToast.getTextOfLatestToast());
        // getRatingFromDB returns an array whose element 1 holds the stored vote, here "1".
        assertEquals("1", dbHelper.getRatingFromDB(db, "3")[1]);

        // opened again: the user's vote is shown and can't be given twice
        Details again = byId("3");
        TestSupport.idleUntil(() -> again.getSupportFragmentManager().findFragmentById(R.id.rating) != null);
        View block2 = again.getSupportFragmentManager().findFragmentById(R.id.rating).getView();
        assertTrue(((TextView) block2.findViewById(R.id.userRatingInfo)).getText().toString().startsWith("Ваша оценка: 1 ("));
        // isIndicator true means the bar ignores touches, so a second vote can't be given.
        assertTrue(((RatingBar) block2.findViewById(R.id.userRating)).isIndicator());
    }

    @Test
    public void refusedVoteIsNotRemembered() {
        // A wrong hash makes the server refuse the vote. The user sees the generic error toast,
        // and element 1 of the stored rating stays null.
        TestSupport.login("7", "Kitsune", "wrong");
        Details d = byId("3");
        TestSupport.idleUntil(() -> d.getSupportFragmentManager().findFragmentById(R.id.rating) != null);
        RatingBar bar = (RatingBar) d.getSupportFragmentManager().findFragmentById(R.id.rating).getView().findViewById(R.id.userRating);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 5, true);
        TestSupport.idleUntil(() -> "Произошла ошибка".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dbHelper.getRatingFromDB(db, "3")[1]);
    }

    @Test
    public void embeddedBlocksAndWatchAndDownloadButtons() {
        Details d = fromFeed(HERO);
        // The embedded fragments are attached asynchronously, so the test waits before checking
        // their types.
        TestSupport.idleUntil(() -> d.getSupportFragmentManager().findFragmentById(R.id.comment) != null);
        assertTrue(d.getSupportFragmentManager().findFragmentById(R.id.question) instanceof RecentQuestions);
        assertTrue(d.getSupportFragmentManager().findFragmentById(R.id.comment) instanceof BestComments);

        d.findViewById(R.id.watch).performClick();
        TestSupport.idleUntil(() -> true);
        // Tapping watch shows the episode list as a dialog fragment tagged "episodes".
        assertNotNull(d.getSupportFragmentManager().findFragmentByTag("episodes"));
        d.findViewById(R.id.download).performClick();
        Intent torrents = shadowOf(d).getNextStartedActivity();
        assertEquals(Torrents.class.getName(), torrents.getComponent().getClassName());
        // Tapping download starts Torrents with HERO's full title as the title extra.
        assertEquals(HERO.getTitle(), torrents.getStringExtra("title"));
    }

    private static boolean adShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView first = dialog == null ? null : TestSupport.find(dialog.getWindow().getDecorView(), TextView.class);
        // True only if the latest dialog still shows and the first TextView found in its window
        // reads "Реклама". The null checks keep this false when no dialog was ever shown.
        return dialog != null && dialog.isShowing() && first != null && "Реклама".contentEquals(first.getText());
    }

    @Test
    public void interstitialAfterPlaybackExceptForPrivilegedUser() {
        Details d = fromFeed(HERO);
        d.findViewById(R.id.watch).performClick();
        // Request code 2 is the code the episode list uses to start the player (PlayerTest checks
        // this). Returning RESULT_OK stands for playback having ended.
        d.onActivityResult(2, Activity.RESULT_OK, null);
        assertTrue(adShown());

        TestSupport.prefs().edit().putBoolean("privileged_user", true).commit();
        // Clears the ad dialog from the first half so adShown cannot see it again.
        ShadowDialog.reset();
        Details privileged = fromFeed(HERO);
        privileged.findViewById(R.id.watch).performClick();
        privileged.onActivityResult(2, Activity.RESULT_OK, null);
        assertFalse(adShown());
    }
}
