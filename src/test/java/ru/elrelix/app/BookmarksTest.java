/*
 * Tests the bookmarks screen of Main: the tabs built from the local database, the local list for a
 * guest and the server list for a logged-in user. It also covers the row popup menus, paging by
 * ten, pull to refresh, and backup to external storage. Local titles go straight into the app's
 * database through DBHelper; server favourites go through the API calls that Helper.JSONParse
 * makes against the local server. Helpers run the looper in 50 ms steps, read rows as " | "-joined
 * text and reach popup menus through the window manager's root views.
 */
package ru.elrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.ui.activity.Main;
import stubserver.StubServer;

/** Bookmarks: the tabs, the local and server lists with their row menus, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /**
     * Opened on the application context, so the rows inserted here are the ones the screen lists,
     * as the row assertions show.
     */
    private DBHelper helper;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        TestSupport.startServer();
        helper = new DBHelper(RuntimeEnvironment.getApplication());
        db = helper.getWritableDatabase();
    }

    // a title as the title card stores it: favourite flag, then its status
    private void title(int id, int isFav, int status) {
        // The stored name holds two titles and an episode counter. The list shows the part before
        // " / " and turns "[2 из 12]" into "Эпизодов: 2 из 12", as the first test checks.
        helper.insertFavorite(db, "" + id, "Тайтл " + id + " / Title " + id + " [" + id + " из 12]", "", "драма", "2010", "", "Япония", null, isFav);
        // Status 0 gives no status tab, while 1, 3 and 5 show as Смотрю, Запланировано and
        // Отложено, as the first test shows.
        helper.insertStatus(db, "" + id, null, null, null, null, null, null, null, status);
    }

    private static Main open() {
        // drawerItemId 2 opens Main on its bookmarks section.
        Main main = Robolectric.buildActivity(Main.class, new Intent(RuntimeEnvironment.getApplication(), Main.class)
                .putExtra("drawerItemId", 2)).setup().get();
        settle();
        return main;
    }

    // runs the main looper over a few frames, so that views are laid out
    private static void settle() {
        // Advances the paused main looper by 50 ms, running the posted work and frames due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static ViewPager pager(Main main) {
        return main.findViewById(R.id.frgmCont).findViewById(R.id.viewpager);
    }

    private static List<String> tabs(Main main) {
        TabLayout tabLayout = main.findViewById(R.id.frgmCont).findViewById(R.id.tabs);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++)
            tabs.add(((TextView) tabLayout.getTabAt(i).getCustomView()).getText().toString());
        return tabs;
    }

    // the list of a tab, shown
    private static RecyclerView page(Main main, int tab) {
        ViewPager pager = pager(main);
        // Switching without smooth scrolling makes the page current after a single settle.
        pager.setCurrentItem(tab, false);
        settle();
        // Reads the view of the fragment that getItem returns, so getItem must give back the page
        // the pager shows; an unattached fragment has no view.
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab);
        return page.getView().findViewById(R.id.recycleview);
    }

    private static List<String> rows(RecyclerView list) {
        settle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only laid-out rows have view holders, so each row is scrolled into view before it is
            // read, and the list goes back to the top afterwards.
            list.scrollToPosition(i);
            settle();
            rows.add(texts(list.findViewHolderForAdapterPosition(i).itemView));
        }
        list.scrollToPosition(0);
        settle();
        return rows;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text = (text + " | " + texts(((ViewGroup) view).getChildAt(i))).replaceAll("^ \\| | \\| $", "");
        // Merges runs of separators left between children that contributed no text.
        return text.replaceAll("( \\| )+", " | ");
    }

    // the row menu of a row, then its items by title (a submenu opens in its own window)
    private static void menu(RecyclerView list, int row, String... items) {
        // The popup counts as open once a window root has been added.
        int windows = WindowManagerGlobal.getInstance().getViewRootNames().length;
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.popupmenu).performClick();
        TestSupport.idleUntil(() -> WindowManagerGlobal.getInstance().getViewRootNames().length > windows);
        for (String item : items) {
            String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
            // The newest root is the menu just opened. Items are matched by exact title, and a
            // title not in the menu runs the search past the adapter's end.
            ListView menu = TestSupport.find(WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]), ListView.class);
            int position = 0;
            while (!String.valueOf(menu.getAdapter().getItem(position)).equals(item)) position++;
            menu.performItemClick(null, position, 0);
            settle();
        }
    }

    private static String badge(Main main) {
        DrawerLayout drawerLayout = TestSupport.find(main.getWindow().getDecorView(), DrawerLayout.class);
        // The drawer's second child holds the navigation list.
        RecyclerView list = TestSupport.find(drawerLayout.getChildAt(1), RecyclerView.class);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(1));
        // Row 1 is bound into a fresh holder, so its text follows the adapter's current data
        // without scrolling or layout, e.g. "Закладки | 2".
        list.getAdapter().bindViewHolder(holder, 1);
        return texts(holder.itemView);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void guestSeesFavouritesThenOneTabPerFilledStatus() throws Exception {
        // Two favourites plus statuses 1, 3 and 5 give Избранное and one tab per status held;
        // status 0 gets no tab.
        title(1, 1, 1);
        title(2, 1, 0);
        title(3, 0, 3);
        title(4, 0, 5);
        Main main = open();

        assertEquals("[Избранное, Смотрю, Запланировано, Отложено]", tabs(main).toString());
        // Newest first: title 2 comes before title 1.
        assertEquals("[Тайтл 2 | Год: 2010 | Жанр: драма | Эпизодов: 2 из 12 | Страна: Япония, "
                + "Тайтл 1 | Год: 2010 | Жанр: драма | Эпизодов: 1 из 12 | Страна: Япония]", rows(page(main, 0)).toString());
        assertEquals("[Тайтл 3 | Год: 2010 | Жанр: драма | Эпизодов: 3 из 12 | Страна: Япония]", rows(page(main, 2)).toString());

        // Row 1 is title 1, so its click starts an activity with id "1".
        page(main, 0).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layout).performClick();
        assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("id"));

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/bookmarks-tabs.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void localListRefreshesAndLoadsTenMore() {
        // The 23 favourites load ten at a time: reaching row 9 gives 20 rows, and row 19 adds the
        // last 3. Newest first puts title 1 last, at index 22.
        for (int id = 1; id <= 23; id++) title(id, 1, 0);
        Main main = open();
        RecyclerView list = page(main, 0);
        assertEquals(10, list.getAdapter().getItemCount());

        scroll(list, 9);
        assertEquals(20, list.getAdapter().getItemCount());
        scroll(list, 19);
        assertEquals(23, list.getAdapter().getItemCount());
        assertTrue(rows(list).get(22).startsWith("Тайтл 1 |"));

        title(24, 1, 0);
        // After a pull, paging restarts with ten rows and the new title 24 on top.
        pull(list);
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(rows(list).get(0).startsWith("Тайтл 24 |"));
    }

    // the pager drops the view of a page two tabs away and makes it again, on the same page object,
    // scrolled back to where it was: it loads more from its own start
    @Test
    public void aPageShownAgainPagesFromItsStart() {
        for (int id = 1; id <= 23; id++) title(id, 1, 0);
        title(24, 0, 1);
        title(25, 0, 2);
        Main main = open();
        RecyclerView list = page(main, 0);
        // Loading to 20 rows and then visiting tab 2 drops page 0's view. Ids 23 down to 14 fill
        // the first ten rows, so the rebuilt page's next load must start at title 13.
        scroll(list, 9);
        page(main, 2);
        RecyclerView again = page(main, 0);
        scroll(again, 0);
        assertTrue(rows(again).get(10).startsWith("Тайтл 13 |"));

        // The same round trip on the server list must still end with six rows.
        main = (Main) serverFavourites().getContext();
        page(main, 2);
        RecyclerView server = page(main, 0);
        TestSupport.idleUntil(() -> server.getAdapter().getItemCount() == 6);
    }

    // scrolls to a row; near its end the list loads more, with the refresh spinner on
    private static void scroll(RecyclerView list, int row) {
        list.scrollToPosition(row);
        settle();
        // A scroll that loads nothing leaves the spinner off, so the wait then ends at once.
        TestSupport.idleUntil(() -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());
    }

    // pull to refresh, as the gesture does it; the reload fills the adapter's list on the UI thread only
    private static void pull(RecyclerView list) {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        refresh.setRefreshing(true);
        try {
            // The listener is private, so it is read by reflection and onRefresh runs just as a
            // swipe would call it.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
            // The sleep gives the background reload time while the main looper is not run. The
            // count of 0 below therefore shows the list was emptied before the reload's results
            // were posted.
            Thread.sleep(1000);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertEquals(0, list.getAdapter().getItemCount());
        TestSupport.idleUntil(() -> !refresh.isRefreshing());
    }

    @Test
    public void guestRowMenuMovesRowsBetweenTabsAndTheBadgeFollows() {
        title(1, 1, 1);
        title(2, 1, 0);
        title(3, 0, 1);
        Main main = open();
        // Two favourites, so the drawer badge reads 2.
        assertEquals("Закладки | 2", badge(main));

        RecyclerView favourites = page(main, 0);
        // Title 2 has status 0, so removing it from bookmarks leaves no row for it at all.
        menu(favourites, 0, "Удалить из закладок");
        assertEquals("\"Тайтл 2 / Title 2 [2 из 12]\" удалено из закладок", ShadowToast.getTextOfLatestToast());
        assertEquals(1, favourites.getAdapter().getItemCount());
        assertFalse(helper.checkItemInTable(db, "2"));
        assertEquals("Закладки | 1", badge(main));

        RecyclerView watching = page(main, 1);
        // Row 0 of Смотрю is title 3; adding it raises the badge back to 2.
        menu(watching, 0, "Добавить в закладки");
        assertTrue(helper.checkFavExists(db, "3"));
        assertEquals("Закладки | 2", badge(main));
        // Moving it to Запланировано, status 3, takes it off this tab and leaves title 1.
        menu(watching, 0, "Статус просмотра", "Запланировано");
        assertEquals(3, helper.getFavStatus(db, "3"));
        assertEquals(1, watching.getAdapter().getItemCount());
        menu(watching, 0, "Статус просмотра", "Смотрю");
        // Title 1 keeps its Смотрю status, so removing it clears the favourite flag but not its
        // place in this tab.
        menu(watching, 0, "Удалить из закладок");
        assertEquals(1, watching.getAdapter().getItemCount());
        assertFalse(helper.checkFavExists(db, "1"));
    }

    // Kitsune (id 7) as Login stores her: the password as md5(md5(password)); on the server her favourites are 9, 1, 5
    private static final String HASH = "9e06733858864ef137ab4a2461141d25";

    private static RecyclerView serverFavourites() {
        // Adds titles 2, 3 and 4 on the server for user 7; with the account's three, that makes
        // the six rows the list waits for.
        for (String id : new String[]{"2", "3", "4"}) Helper.JSONParse(true, API.favAdd(id, "7", HASH), "GET", null);
        TestSupport.login("7", "Kitsune", HASH);
        RecyclerView list = page(open(), 0);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 6);
        return list;
    }

    @Test
    public void userSeesServerFavouritesPagedAndRefreshed() {
        RecyclerView list = serverFavourites();
        List<String> rows = rows(list);
        // Server rows show a rating and no country, unlike the local rows checked later.
        assertEquals("Моя геройская академия 2 | Год: 2017 | Жанр: Боевик, Комедия, Школа | Эпизодов: 25 из 25 | Рейтинг: 4.6", rows.get(0));
        assertEquals("Моя геройская академия 3 | Год: 2018 | Жанр: Боевик, Комедия, Школа | Эпизодов: 0 из 25", rows.get(2));
        assertTrue(rows.get(5).startsWith("Унесённые призраками |"));

        // The title is deleted on the server behind the list's back, so only the pull shows it,
        // dropping the list to 5 rows.
        Helper.JSONParse(true, API.favDel("4", "7", HASH), "GET", null);
        pull(list);
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(rows(list).get(0).startsWith("Моя геройская академия |"));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // After the refresh, row 0 is title 3.
        assertEquals("3", shadowOf((Main) list.getContext()).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void userRowMenuChangesServerFavouritesAndStoresStatusesLocally() {
        RecyclerView list = serverFavourites();
        Main main = (Main) list.getContext();
        // Row 0 is title 4. The server check afterwards answers Message 0 for it, and the badge
        // catches up some time later.
        menu(list, 0, "Удалить из закладок");
        assertEquals(5, list.getAdapter().getItemCount());
        TestSupport.idleUntil(() -> badge(main).equals("Закладки | 5"));
        assertTrue(Helper.JSONParse(true, API.favCheck("4", "7", HASH), "GET", null)[1].contains("\"Message\":0"));

        menu(list, 0, "Статус просмотра", "Смотрю");
        // The status goes to the local database for title 3, so a new Main gains a Смотрю tab
        // listing it in the local row format, with a country.
        assertEquals(1, helper.getFavStatus(db, "3"));
        assertEquals("[Избранное, Смотрю]", tabs(open()).toString());
        assertEquals("[Моя геройская академия | Год: 2016 | Жанр: Боевик, Комедия, Школа | Страна: Япония]", rows(page(open(), 1)).toString());
    }

    @Test
    public void serverFailureGivesAnEmptyListOrAToast() {
        RecyclerView list = serverFavourites();
        // With the server stopped, the popup click ends in an error toast, and a fresh list hides
        // itself and shows the empty view. The server is restarted in finally for later tests.
        StubServer.stop();
        try {
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.popupmenu).performClick();
            TestSupport.idleUntil(() -> "Произошла ошибка".equals(ShadowToast.getTextOfLatestToast()));
            RecyclerView failed = page(open(), 0);
            TestSupport.idleUntil(() -> failed.getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, ((View) failed.getParent().getParent()).findViewById(R.id.empty).getVisibility());
        } finally {
            TestSupport.startServer();
        }
    }

    @Test
    public void backupIsSavedAndRestored() {
        title(1, 1, 0);
        title(2, 1, 2);
        Main main = open();
        shadowOf(main).clickMenuItem(R.id.sync);
        settle();
        // The buttons sit in the dialog's root view, where last_sync is read too.
        View sync = ShadowDialog.getLatestDialog().findViewById(R.id.btn_export).getRootView();
        assertEquals("Резервная копия ещё не сохранялась", ((TextView) sync.findViewById(R.id.last_sync)).getText().toString());

        sync.findViewById(R.id.btn_export).performClick();
        File backup = new File(Environment.getExternalStorageDirectory(), "Elrelix/BACKUP");
        // The second text in the newest dialog is the save message with the backup path under
        // external storage.
        assertEquals("Резервная копия сохранена: " + backup.getPath(), texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).split(" \\| ")[1]);
        String time = ((TextView) sync.findViewById(R.id.last_sync)).getText().toString();
        // The time is shown as dd.MM.yyyy HH:mm and stored under last_sync.
        assertTrue(time.matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        assertEquals(time, TestSupport.prefs().getString("last_sync", ""));

        // Deleting title 1 and then importing brings back both rows.
        helper.deleteFavorite(db, "1");
        sync.findViewById(R.id.btn_import).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Закладки восстановлены из резервной копии"));
        assertEquals(2, rows(page(open(), 0)).size());
    }

    @Test
    public void restoreWithoutABackupSaysSo() {
        Main main = open();
        shadowOf(main).clickMenuItem(R.id.sync);
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_import).performClick();
        // With no backup file, the import reports that none was found.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Резервная копия не найдена"));
    }
}
