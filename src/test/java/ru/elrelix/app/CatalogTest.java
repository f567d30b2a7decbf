/*
 * Robolectric tests open the Main activity at a drawer section chosen by its "drawerItemId" extra,
 * and the Search activity, while StubServer answers their requests. setUp starts the server before
 * every test, and some tests swap its "titles" data with StubServer.put and restore it with
 * StubServer.reset. Loads finish asynchronously, so each test polls with TestSupport.idleUntil for
 * an adapter count or a visible view before it asserts. Popup menus are found in
 * WindowManagerGlobal's list of window views: popup and choose wait for that list to grow, then
 * read its last window.
 */
package ru.elrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elrelix.app.AccountTest.texts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ListMenuItemView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.holder.Favorite;
import ru.elrelix.app.model.AnimeItem;
import ru.elrelix.app.ui.activity.Details;
import ru.elrelix.app.ui.activity.Donations;
import ru.elrelix.app.ui.activity.Main;
import ru.elrelix.app.ui.activity.Search;
import ru.elrelix.app.ui.fragment.ADGangsta;
import ru.elrelix.app.ui.fragment.Bookmarks;
import ru.elrelix.app.ui.fragment.FullSearch;
import ru.elrelix.app.ui.fragment.News;
import ru.elrelix.app.ui.fragment.Questions;
import stubserver.StubServer;

/** Main's drawer sections, the catalogue, the title popup, both searches and the random title, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * The full title as the server sends it: the card splits off the bracketed episode part, while
     * the guest toast and the "feed" extra keep the whole string.
     */
    private static final String FMA = "Стальной алхимик: Братство / Fullmetal Alchemist: Brotherhood [64 из 64]";

    @Before
    public void setUp() {
        TestSupport.startServer();
        // commit writes synchronously, so the flag is stored before any activity of the test reads
        // it.
        TestSupport.prefs().edit().putBoolean("notify_dont_disturb", true).commit();
    }

    // the catalogue: page 1 (8 titles), then load-more brings page 2; a card opens Details with the title as "feed"
    @Test
    public void catalogueLoadsPagesAndCardOpensDetails() {
        Main main = main(1);
        RecyclerView rv = list(main);
        // Page 1 holds 8 titles and page 2 adds 2, so load-more is done when the count reaches 8 +
        // 2 = 10.
        scrollToEndUntil(rv, 10);
        assertTrue(rv.getLayoutManager() instanceof GridLayoutManager);
        // The holder at position 0 is bound here because scrollToEndUntil returned to the top and
        // ran the looper.
        ru.elrelix.app.holder.TitleList card = (ru.elrelix.app.holder.TitleList) rv.findViewHolderForAdapterPosition(0);
        assertEquals("Стальной алхимик: Братство", card.title.getText().toString());
        assertEquals("[64 из 64]", card.episode.getText().toString());
        card.cardView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Details.class.getName(), next.getComponent().getClassName());
        AnimeItem feed = (AnimeItem) next.getSerializableExtra("feed");
        assertEquals("1", feed.getId());
        assertEquals(FMA, feed.getTitle());
    }

    // pull to refresh empties the list and asks for page 1 again: the server's new data shows
    @Test
    public void pullToRefreshReloads() {
        Main main = main(1);
        RecyclerView rv = list(main);
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 10);
        // One title with id 5 replaces the list, so a count of exactly 1 after the refresh proves
        // the list was emptied and fetched again.
        StubServer.put("titles", "[" + titleJson(5) + "]");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout exposes no public getter for its listener, so the field is read by
        // reflection and onRefresh is called without a swipe gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 1 && !swipe.isRefreshing());
        assertEquals("Унесённые призраками", cardTitle(rv, 0));
    }

    // a failed load shows the retry view; retry asks for the same filter (films: category 3) again
    @Test
    public void retryAfterFailedLoadKeepsTheFilter() {
        // An empty "titles" array makes the first load fail, which brings up R.id.no_connect.
        StubServer.put("titles", "[]");
        Main main = main(9);
        View error = main.findViewById(R.id.no_connect);
        TestSupport.idleUntil(error::isShown);
        // The data is restored before the retry, so the retried request gets the default films
        // list.
        StubServer.reset();
        main.findViewById(R.id.rButton).performClick();
        RecyclerView rv = list(main);
        // Waiting for isShown as well checks that the list replaced the retry view, not just that
        // the adapter filled.
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 2 && rv.isShown());
        assertEquals(Arrays.asList("Унесённые призраками", "Твоё имя"), Arrays.asList(cardTitle(rv, 0), cardTitle(rv, 1)));
    }

    // no connection: the progress bar stops and the retry view shows; a pull to refresh stops its spinner too
    @Test
    public void failedConnectionShowsRetryAndStopsTheSpinners() {
        // The server is down before Main is built, so the very first load cannot connect.
        StubServer.stop();
        try {
            Main main = main(1);
            View error = main.findViewById(R.id.no_connect);
            TestSupport.idleUntil(error::isShown);
            // The progress bar lives in the fragment's own view, not in the activity layout.
            assertEquals(View.GONE, ((android.support.v4.app.Fragment) fragment(main)).getView().findViewById(R.id.progressBar).getVisibility());
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout);
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
            TestSupport.idleUntil(() -> !swipe.isRefreshing());
        } finally {
            // The server comes back even when an assertion throws, so later tests do not start
            // without it.
            TestSupport.startServer();
        }
    }

    // drawer 4: a genre from the app's array, then the catalogue of that genre; drawer 11: the doramas
    @Test
    public void genreChoiceAndCategoryFilterTheCatalogue() {
        Main main = main(4);
        // Drawer item 4 first opens this genre dialog rather than a list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // The index comes from the app's own genres array; performItemClick takes it as both
        // position and id.
        int horror = Arrays.asList(main.getResources().getStringArray(R.array.genres)).indexOf("Ужасы");
        choices.performItemClick(null, horror, horror);
        // Running the looper lets the click handler start the filtered load.
        shadowOf(main.getMainLooper()).idle();
        RecyclerView rv = list(main);
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Атака титанов 2", cardTitle(rv, 0));

        Main doramas = main(11);
        RecyclerView rv2 = list(doramas);
        TestSupport.idleUntil(() -> rv2.getAdapter().getItemCount() == 1);
        assertEquals("Тетрадь смерти", cardTitle(rv2, 0));
    }

    // compact_style: rows of item_anime_list; the episode line is "N" when both sides of "N из M" agree, else "N из M"
    @Test
    public void compactRowsParseTitleAndEpisodes() {
        TestSupport.prefs().edit().putBoolean("compact_style", true).commit();
        RecyclerView rv = list(main(1));
        scrollToEndUntil(rv, 10);
        // GridLayoutManager extends LinearLayoutManager, so only this check tells the compact rows
        // apart from the grid.
        assertFalse(rv.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(rv.getLayoutManager() instanceof LinearLayoutManager);
        Favorite row = (Favorite) rv.findViewHolderForAdapterPosition(0);
        assertEquals("Стальной алхимик: Братство", row.title.getText().toString());
        // "64 из 64" has equal sides, so only "64" is shown; row 1's "0 из 25" differs and stays
        // whole.
        assertEquals("Эпизодов: 64", row.episode.getText().toString());
        assertEquals("Год: 2009", row.year.getText().toString());
        rv.scrollToPosition(1);
        // Row 1 may not be bound until the scroll is laid out, so the test waits for its holder.
        TestSupport.idleUntil(() -> rv.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Эпизодов: 0 из 25", ((Favorite) rv.findViewHolderForAdapterPosition(1)).episode.getText().toString());
    }

    // a guest: the popup adds the title to the local favourites (badge 1), then removes it; the status is stored and checked
    @Test
    public void guestPopupAddsRemovesFavouriteAndStoresStatus() {
        Main main = main(1);
        RecyclerView rv = list(main);
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 10);
        // A helper on main's context opens the same local database the popup writes to.
        DBHelper dbHelper = new DBHelper(main);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        List<String> menu = popup(rv);
        assertTrue(menu.contains("Добавить в закладки"));
        assertFalse(menu.contains("Удалить из закладок"));
        choose("Добавить в закладки");
        assertTrue(dbHelper.checkFavExists(db, "1"));
        assertEquals("\"" + FMA + "\" добавлено в закладки", ShadowToast.getTextOfLatestToast());
        // One stored favourite gives a badge of "1"; after removal the row has no second text and
        // badge returns null.
        assertEquals("1", badge(main));

        assertTrue(popup(rv).contains("Удалить из закладок"));
        choose("Удалить из закладок");
        assertFalse(dbHelper.checkFavExists(db, "1"));
        assertEquals(null, badge(main));

        popup(rv);
        // This item has a submenu; choose waits until the submenu window with its status rows
        // appears.
        choose("Статус просмотра");
        choose("Просмотрено");
        // Choosing "Просмотрено" stores status 2 for title 1.
        assertEquals(2, dbHelper.getFavStatus(db, "1"));
        assertEquals("Статус сохранён", ShadowToast.getTextOfLatestToast());
        popup(rv);
        choose("Статус просмотра");
        // Reopening the submenu shows the stored status as the checked row.
        assertTrue(menuItem("Просмотрено").getItemData().isChecked());
        assertFalse(menuItem("Без статуса").getItemData().isChecked());
    }

    // a user: the popup asks fav.Check, and fav.Delete / fav.Add change the user's favourites on the server
    @Test
    public void userPopupChangesServerFavourites() throws Exception {
        // The password is hashed twice with MD5, the same credentials onServer sends; title 1
        // starts as a favourite of user 7 on the server.
        TestSupport.login("7", "Kitsune", md5(md5("lisa2017")));
        Main main = main(1);
        RecyclerView rv = list(main);
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 10);
        List<String> menu = popup(rv);
        assertTrue(menu.contains("Удалить из закладок"));
        choose("Удалить из закладок");
        // For a user the toast names only the Russian part of the title, not the full FMA string.
        assertEquals("\"Стальной алхимик: Братство\" удалено из закладок", ShadowToast.getTextOfLatestToast());
        // The toast can show before the server has changed, so the test polls fav.Check until
        // title 1 is gone.
        TestSupport.idleUntil(() -> !onServer("1"));
        assertTrue(popup(rv).contains("Добавить в закладки"));
        choose("Добавить в закладки");
        TestSupport.idleUntil(() -> onServer("1"));

        // With a wrong hash the check fails and no menu window opens, so the test clicks the popup
        // button directly instead of using popup.
        TestSupport.login("7", "Kitsune", "wrong");
        Main other = main(1);
        RecyclerView rv2 = list(other);
        TestSupport.idleUntil(() -> rv2.getAdapter().getItemCount() == 10);
        rv2.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.popupmenu).performClick();
        TestSupport.idleUntil(() -> "Произошла ошибка".equals(ShadowToast.getTextOfLatestToast()));
    }

    // the quick search: a query with results, load-more up to the last page, a query with no match, and its drawer
    @Test
    public void quickSearchFindsPagesAndNotFound() {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        RecyclerView rv = list(search);
        // "a" matches enough titles for two pages, 10 in all.
        query(search, "a");
        scrollToEndUntil(rv, 10);
        query(search, "академия");
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 4);
        assertEquals("Моя геройская академия 3", cardTitle(rv, 0));
        // This query matches nothing, which empties the adapter and shows the not-found view.
        query(search, "Наруто");
        View notFound = search.findViewById(R.id.not_found);
        TestSupport.idleUntil(notFound::isShown);
        assertEquals(0, rv.getAdapter().getItemCount());
        String text = ((TextView) search.findViewById(R.id.tvNotFound)).getText().toString();
        // Any entry of not_found_array is accepted, since the test does not fix which one is
        // shown.
        assertTrue(Arrays.asList(search.getResources().getStringArray(R.array.not_found_array)).contains(text));

        drawerRow(search, "Закладки").performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // Bookmarks in the Search drawer opens Main at drawer item 2, the Bookmarks section.
        assertEquals(2, next.getIntExtra("drawerItemId", 0));
    }

    // a new query takes the shown titles off at once; with no network its spinner ends on the not-found view
    @Test
    public void quickSearchWithoutNetworkEndsOnNotFound() {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        RecyclerView rv = list(search);
        query(search, "академия");
        // Requiring laid-out rows makes the later childCount of 0 show that the rows were taken
        // off.
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 4 && rv.getChildCount() > 0);
        StubServer.stop();
        query(search, "a");
        // The rows must go before the failed reply arrives, which is why this wait comes first.
        TestSupport.idleUntil(() -> rv.getChildCount() == 0);
        View notFound = search.findViewById(R.id.not_found);
        TestSupport.idleUntil(notFound::isShown);
        assertFalse(search.findViewById(R.id.progressBar).isShown());
        assertFalse(rv.isShown());
    }

    // the advanced search: genres and a dubber in the multi-select spinners, studio and episodes; a card opens Details by "id"
    @Test
    public void advancedSearchFiltersAndOpensById() throws Exception {
        Main main = main(3);
        shadowOf(main.getMainLooper()).idle();
        // The looper ran above so the fragment transaction has committed and FullSearch is in
        // frgmCont.
        assertTrue(fragment(main) instanceof FullSearch);
        multiSelect(main, R.id.genre, "Драма", "Фэнтези");
        multiSelect(main, R.id.dubber, "Студийная банда AD");
        select(main, R.id.studio, R.array.studio, "Wit Studio");
        select(main, R.id.episodes, R.array.series, "2–13 эпизодов");
        main.findViewById(R.id.search).performClick();
        RecyclerView rv = list(main);
        // the reply fills the adapter's list on the UI thread only, not while the main looper waits
        Thread.sleep(1000);
        assertEquals(0, rv.getAdapter().getItemCount());
        // Once the looper runs, the single matching title fills the list and the list view is
        // shown.
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 1 && rv.isShown());
        assertEquals("Атака титанов 2", cardTitle(rv, 0));
        ((ru.elrelix.app.holder.TitleList) rv.findViewHolderForAdapterPosition(0)).cardView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Details.class.getName(), next.getComponent().getClassName());
        // The advanced search passes the title's "id" as a string extra instead of a serialized
        // "feed".
        assertEquals("7", next.getStringExtra("id"));
    }

    // drawer 18: the server picks a title and its card opens by "id"
    @Test
    public void randomTitleOpensTheServersPick() {
        Main main = main(18);
        // peekNextStartedActivity reads the pending intent without taking it, so polling does not
        // use it up before it is checked.
        TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null
                && Details.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
        int id = Integer.parseInt(shadowOf(main).getNextStartedActivity().getStringExtra("id"));
        // The pick must be one of ids 1 to 10, the titles the server holds by default.
        assertTrue(id >= 1 && id <= 10);
    }

    // the other drawer items and the options menu lead where the code implies
    @Test
    public void drawerItemsAndMenuLeadToTheirScreens() {
        assertTrue(fragment(main(2)) instanceof Bookmarks);
        assertTrue(fragment(main(25)) instanceof Questions);
        Main news = main(28);
        assertTrue(fragment(news) instanceof News);
        // getBoolean defaults to true here, so false proves that opening News stored the flag.
        assertFalse(TestSupport.prefs().getBoolean("new_future", true));

        Main top = main(24);
        assertTrue(top.findViewById(R.id.viewpager).isShown());
        assertEquals(2, ((android.support.design.widget.TabLayout) top.findViewById(R.id.tabs)).getTabCount());

        Main help = main(26);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Drawer item 27 starts Donations instead of changing the fragment.
        assertEquals(Donations.class.getName(), shadowOf(main(27)).getNextStartedActivity().getComponent().getClassName());

        // The options menu's studio item replaces the fragment inside the same activity, and the
        // looper must run for the transaction to apply.
        shadowOf(help).clickMenuItem(R.id.studio);
        shadowOf(help.getMainLooper()).idle();
        assertTrue(fragment(help) instanceof ADGangsta);
        shadowOf(help).clickMenuItem(R.id.search);
        assertEquals(Search.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    private static Main main(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("drawerItemId", id);
        // setup runs the activity through create, start and resume, so the chosen drawer section
        // is loaded before the test reads it.
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /** Waits for page 1 (8 titles), scrolls to its end until load-more has brought the list to count, and back to the top. */
    private static void scrollToEndUntil(RecyclerView rv, int count) {
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() >= 8);
        // Position 7 is the last title of page 1; reaching it is what triggers load-more.
        rv.scrollToPosition(7);
        // Exact equality means any count other than the expected one ends in idleUntil's timeout.
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == count);
        rv.scrollToPosition(0);
        // The looper runs after the scroll so holders near the top are bound before callers read
        // them.
        shadowOf(rv.getContext().getMainLooper()).idle();
    }

    private static Object fragment(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frgmCont);
    }

    private static String cardTitle(RecyclerView rv, int position) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so the list
        // scrolls and the looper runs first.
        rv.scrollToPosition(position);
        shadowOf(rv.getContext().getMainLooper()).idle();
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ruTitle)).getText().toString();
    }

    private static void query(Search search, String text) {
        EditText editText = (EditText) search.findViewById(R.id.editText);
        editText.setText(text);
        // Only the key-down of Enter is sent, and that is what runs the query.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Taps the popup of the first card and returns the titles of the menu that opens. */
    private static List<String> popup(RecyclerView rv) {
        rv.scrollToPosition(0);
        shadowOf(rv.getContext().getMainLooper()).idle();
        // A popup opens a new window, so a window count above this value shows the menu is up.
        int before = windows().size();
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.popupmenu).performClick();
        TestSupport.idleUntil(() -> windows().size() > before);
        return texts(windows().get(windows().size() - 1));
    }

    private static List<View> windows() {
        // mViews is the private list of root views of all windows added through the window
        // manager, read here by reflection.
        return ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    }

    private static ListMenuItemView menuItem(String title) {
        View window = windows().get(windows().size() - 1);
        // Only rows the list has laid out as children are searched, so a row scrolled out of view
        // is not found.
        ListView lv = TestSupport.find(window, ListView.class);
        for (int i = 0; i < lv.getChildCount(); i++) {
            ListMenuItemView row = TestSupport.find(lv.getChildAt(i), ListMenuItemView.class);
            if (row != null && title.equals(row.getItemData().getTitle().toString())) return row;
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Clicks the row of the open popup menu with this title. */
    private static void choose(String title) {
        ListMenuItemView row = menuItem(title);
        ListView lv = (ListView) row.getParent();
        int before = windows().size();
        // The click goes through the ListView, so its item click listener runs as it would for a
        // tap.
        lv.performItemClick(row, lv.getPositionForView(row), row.getId());
        shadowOf(lv.getContext().getMainLooper()).idle();
        // A row with a submenu opens another window; the wait ends when the last window holds the
        // "Смотрю" row.
        if (row.getItemData().hasSubMenu()) TestSupport.idleUntil(() -> windows().size() >= before && texts(windows().get(windows().size() - 1)).contains("Смотрю"));
    }

    /** The row of the drawer's list with this name. */
    private static View drawerRow(Activity activity, String name) {
        // The drawer is opened first so its rows are laid out and can be found by text.
        DrawerLayout drawerLayout = TestSupport.openDrawer(activity);
        {
            ArrayList<View> hits = new ArrayList<>();
            drawerLayout.findViewsWithText(hits, name, View.FIND_VIEWS_WITH_TEXT);
            for (View hit : hits) {
                View row = hit;
                while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
                // Only a clickable row is returned; a text match outside a RecyclerView row is
                // skipped.
                if (row.getParent() instanceof RecyclerView && row.hasOnClickListeners()) return row;
            }
        }
        throw new AssertionError("no drawer row " + name);
    }

    /** The badge next to "Закладки" in the drawer, or null when it is hidden. */
    private static String badge(Activity activity) {
        shadowOf(activity.getMainLooper()).idle();
        List<String> row = texts(drawerRow(activity, "Закладки"));
        // texts returns the row's texts in order; the badge is the second one, when present.
        return row.size() > 1 ? row.get(1) : null;
    }

    private static void multiSelect(Activity activity, int id, String... labels) {
        Spinner spinner = (Spinner) activity.findViewById(id);
        // Clicking the spinner opens a dialog with a list, which is read back from ShadowDialog.
        spinner.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = dialog.getListView();
        shadowOf(activity.getMainLooper()).idle();
        for (String label : labels) {
            int position = -1;
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                if (label.equals(lv.getAdapter().getItem(i).toString())) position = i;
            // getChildAt takes an index among the laid-out children, so the first visible position
            // is subtracted from the adapter position.
            lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
        }
        // The positive button confirms the checked labels; the looper then runs so the spinner
        // takes them.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    private static void select(Activity activity, int id, int array, String label) {
        Spinner spinner = (Spinner) activity.findViewById(id);
        // The index comes from the same resource array the spinner shows.
        spinner.setSelection(Arrays.asList(activity.getResources().getStringArray(array)).indexOf(label));
        shadowOf(activity.getMainLooper()).idle();
    }

    /** fav.Check of the title for Kitsune, as the server answers it now. */
    private static boolean onServer(String id) {
        try {
            // Element 1 of JSONParse's result is parsed as the reply body; a "Message" of 1 in
            // "Responce" means title 1 is still in the favourites.
            String[] reply = ru.elrelix.app.helper.Helper.JSONParse(true, API.favCheck(id, "7", md5(md5("lisa2017"))), "GET", null);
            return new org.json.JSONObject(reply[1]).getJSONObject("Responce").getInt("Message") == 1;
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked so the method can be called inside an
            // idleUntil lambda.
            throw new RuntimeException(e);
        }
    }

    private static String titleJson(int id) {
        // A single film in category 3 with the given id, in the server's title JSON shape.
        return "{\"id\":" + id + ",\"ru\":\"Унесённые призраками\",\"en\":\"Sen to Chihiro no Kamikakushi\",\"ep\":1,\"of\":1,\"year\":\"2001\","
                + "\"genres\":\"Приключения\",\"country\":\"Япония\",\"dub\":\"AniDUB\",\"tr\":\"\",\"studio\":\"Studio Ghibli\",\"cat\":[3],"
                + "\"grade\":\"4.8\",\"votes\":\"900\",\"desc\":\"\"}";
    }

    private static String md5(String s) throws Exception {
        // BigInteger with signum 1 reads the digest as unsigned, and %032x pads it to 32 hex
        // digits, so a digest beginning with byte 0x0a keeps its leading "0a".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }
}
