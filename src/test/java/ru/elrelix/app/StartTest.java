/*
 * Robolectric tests of the app's first screens. Splash stops at a dialog, and its positive button
 * launches one intent that carries a URL. Main's navigation drawer list is read row by row. The
 * drawer test seeds the database through DBHelper before building Main, so the bookmarks row
 * carries a count, then expands the categories item with a click. The private helpers rows and
 * texts turn every adapter position into one string of its visible texts, whether or not the row
 * is on screen.
 */
package ru.elrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.ui.activity.Main;

/** The start: Splash's signature check, Main with its drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Starts StubServer and resets its replies, so each test sees the same data whatever an
        // earlier test changed.
        TestSupport.startServer();
    }

    @Test
    public void splashStopsAtTheSecurityDialog() {
        // setup() runs the lifecycle through resume, and the assertion below proves the dialog is
        // already up by then.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ошибка безопасности", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's handling is posted to the paused main looper, so the looper must idle
        // before the started intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so the null on the next line
        // proves the button launched exactly one activity.
        assertEquals("http://service.example/", shadowOf(splash).getNextStartedActivity().getDataString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void mainShowsEveryDrawerItemAndTheGuestsFavouritesCount() {
        DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
        // Two favourites and one status row: the bookmarks row must read 2, so the insertStatus
        // row is not counted there.
        dbHelper.insertFavorite(dbHelper.getWritableDatabase(), "1", "A", "", "", "", "", "", "", 1);
        dbHelper.insertFavorite(dbHelper.getWritableDatabase(), "2", "B", "", "", "", "", "", "", 1);
        dbHelper.insertStatus(dbHelper.getWritableDatabase(), "3", "C", "", "", "", "", "", "", 2);

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        DrawerLayout drawerLayout = TestSupport.find(main.getWindow().getDecorView(), DrawerLayout.class);
        // Child 1 of the DrawerLayout is the drawer panel, and its first RecyclerView is the menu
        // list.
        RecyclerView list = TestSupport.find(drawerLayout.getChildAt(1), RecyclerView.class);
        List<String> rows = rows(list);
        for (String label : new String[]{"Каталог аниме", "Закладки 2", "ТОП 20", "Вопросы", "Случайное", "Поиск",
                "По жанрам", "По дабберам", "По годам", "Категории", "Elrelix Новости NEW", "Приложение", "Помощь", "Поддержать проект"})
            assertTrue(label + " in " + rows, rows.contains(label));

        // A view holder exists only once its row is laid out, so the list scrolls and the looper
        // runs before the lookup.
        list.scrollToPosition(rows.indexOf("Категории"));
        shadowOf(Looper.getMainLooper()).idle();
        // The click adds the sub-items to the same adapter, so rows is read again.
        list.findViewHolderForAdapterPosition(rows.indexOf("Категории")).itemView.performClick();
        rows = rows(list);
        for (String label : new String[]{"Завершённые", "Ongoing", "Фильмы", "OVA", "Дорамы", "Подкасты"})
            assertTrue(label + " in " + rows, rows.contains(label));
    }

    /**
     * Binds a fresh holder for every position outside the list's layout, so off-screen rows are
     * read too. For example, a label view followed by a badge view showing 2 gives the label, a
     * space and 2.
     */
    private static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            List<String> texts = new ArrayList<>();
            texts(holder.itemView, texts);
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    private static void texts(View view, List<String> texts) {
        // A hidden or gone view drops its whole subtree, so collapsed parts add no text.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty text views are skipped, so an empty badge leaves the label alone; buttons are text
        // views and count too.
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
    }
}
