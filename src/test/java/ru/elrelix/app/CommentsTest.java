/*
 * Exercises the app's comment and question screens under Robolectric against a stub server,
 * checking both what the user sees and what the server ends up storing. Each test builds an
 * activity from string extras, waits with idleUntil until background loads have reached the views,
 * reads views by id, and queries the server's API through api() to confirm writes. Login state is
 * switched through TestSupport.login between two known users or an empty login, and several tests
 * stop the stub server to drive the failure paths. Popup menus, dialogs, toasts, the clipboard and
 * started intents are all read through Robolectric shadows.
 */
package ru.elrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elrelix.app.TestSupport.idleUntil;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.ui.activity.Comments;
import ru.elrelix.app.ui.activity.Details;
import ru.elrelix.app.ui.activity.Main;
import ru.elrelix.app.ui.activity.QuestionAdd;
import ru.elrelix.app.ui.activity.QuestionPage;
import ru.elrelix.app.ui.activity.QuestionsTitle;
import ru.elrelix.app.util.ExpandableTextView;
import stubserver.StubServer;

/** Comments (best comments on the card, the comments screen) and questions (recent, per title, all, a thread, asking). */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    // users of the data file: their id and the site's dle_password hash
    private static final String KITSUNE = "9e06733858864ef137ab4a2461141d25", SHINIGAMI = "7a3b98249614e9d839a5b0e29a8fcb73";
    /**
     * Full title of item "1" exactly as the server returns it; tests compare it with toolbar text
     * and with the "title" and "aTitle" extras that screens pass on.
     */
    private static final String FMA = "Стальной алхимик: Братство / Fullmetal Alchemist: Brotherhood [64 из 64]";
    /**
     * Application context, used for building intents and resolving strings; it is set before every
     * test in setUp.
     */
    private Context app;

    @Before
    public void setUp() {
        // Runs before every test, so a test that stopped the server and never restarted it still
        // leaves a running server for the next one.
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in as user id "7"; in the data this user wrote some of title 1's comments and the one
     * on title 9, and did not ask question 2.
     */
    private static void kitsune() {
        TestSupport.login("7", "Kitsune", KITSUNE);
    }

    /**
     * Logs in as user id "12", the asker of question 2 and the author of other users' comments on
     * title 1.
     */
    private static void shinigami() {
        TestSupport.login("12", "Shinigami", SHINIGAMI);
    }

    /**
     * Extras are alternating key and value strings: start(Details.class, "id", "1") puts "id" ->
     * "1". An odd count would throw at extras[i + 1]. setup() drives the activity through create,
     * start and resume, so its views exist on return.
     */
    private <T extends Activity> T start(Class<T> type, String... extras) {
        Intent intent = new Intent(app, type);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the replies still on their way arrive. */
    private static void settle() {
        // A fixed 600 ms wall-clock window during which idleUntil keeps running queued work;
        // replies that arrive later than this are not waited for.
        long end = System.currentTimeMillis() + 600;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Reads a TextView's text as a String; the view with that id must be a TextView, or the cast
     * throws.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
     */
    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Searches the whole window, so views inside fragments and toolbars are found as well.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static boolean shown(Activity a, int id) {
        return shown(a.getWindow().getDecorView(), id);
    }

    /**
     * findViewHolderForAdapterPosition returns null until the row has been laid out, so each
     * failed check scrolls there and the next idle pass retries. A one-element array carries the
     * row out of the lambda. Scrolling to the last row also triggers the screens' load-more, which
     * several tests rely on.
     */
    private static View row(RecyclerView rv, int pos) {
        View[] row = new View[1];
        idleUntil(() -> {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
            if (h == null) rv.scrollToPosition(pos);
            row[0] = h == null ? null : h.itemView;
            return h != null;
        });
        return row[0];
    }

    private static RecyclerView list(Activity a, int id) {
        return (RecyclerView) a.findViewById(id);
    }

    /**
     * Counts adapter items rather than visible rows, so header rows are included: the question
     * lists' header holding the ask button counts as item 0.
     */
    private static int count(Activity a, int id) {
        return list(a, id).getAdapter().getItemCount();
    }

    /**
     * Resource id the drawable was inflated from, which is how tests tell a coloured thumb or
     * status icon from the plain one.
     */
    private static int drawn(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * Calls the app's own request helper as a GET with no body; the second element of the returned
     * array is the response text that assertions search for stored values.
     */
    private static String api(String url) {
        return Helper.JSONParse(true, url, "GET", null)[1];
    }

    /**
     * Takes the most recent popup window shown anywhere in the application, so it must be called
     * right after the menu button was clicked.
     */
    private static ListView popup() {
        return TestSupport.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
    }

    private static List<String> popupItems() {
        List<String> items = new ArrayList<>();
        ListView l = popup();
        // Each adapter item is a MenuItem; titles are returned in display order, so list equality
        // also checks order.
        for (int i = 0; i < l.getAdapter().getCount(); i++) items.add(((MenuItem) l.getAdapter().getItem(i)).getTitle().toString());
        return items;
    }

    private static void choose(String item) {
        // The item's position is looked up by title, so the title must be in the current popup.
        popup().performItemClick(null, popupItems().indexOf(item), 0);
    }

    private static String clip(Context c) {
        // Reads the text of the primary clip that the copy actions put on the clipboard.
        return ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    private static View fragment(FragmentActivity a, int container) {
        // Fragments are attached asynchronously, so this waits until the container holds one
        // before returning its root view.
        idleUntil(() -> a.getSupportFragmentManager().findFragmentById(container) != null);
        return a.getSupportFragmentManager().findFragmentById(container).getView();
    }

    /**
     * Waits until the card is visible and the progress bar is gone, then gives follow-up requests
     * such as load-more time to settle.
     */
    private Comments comments(String id) {
        Comments c = start(Comments.class, "id", id);
        idleUntil(() -> shown(c, R.id.CardView) && !shown(c, R.id.progressBar));
        settle();
        return c;
    }

    // ---- comments

    @Test
    public void bestCommentsOnTheCardExpandAndOpenAll() {
        // Title 1 has comments and questions; its best-comments block lives in the fragment inside
        // R.id.comment.
        Details d = start(Details.class, "id", "1");
        View f = fragment(d, R.id.comment);
        idleUntil(() -> shown(f, R.id.showAllComments));
        assertEquals("Kitsune", text(f, R.id.author1));
        assertEquals("Shinigami", text(f, R.id.author2));
        // The comment body on the card is displayed without the bold markup that the copied text
        // keeps (see the copy test).
        assertEquals("Концовка просто шикарная, без спойлеров.", text(f, R.id.comment2));
        assertFalse(shown(f, R.id.addComment));
        ExpandableTextView first = (ExpandableTextView) f.findViewById(R.id.comment1);
        // A collapsed comment shows 5 lines; clicking its row toggles between 5 and
        // Integer.MAX_VALUE.
        assertEquals(5, first.getMaxLines());
        f.findViewById(R.id.comment_one).performClick();
        assertEquals(Integer.MAX_VALUE, first.getMaxLines());
        f.findViewById(R.id.comment_one).performClick();
        assertEquals(5, first.getMaxLines());
        f.findViewById(R.id.showAllComments).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be checked once.
        Intent all = shadowOf(d).getNextStartedActivity();
        assertEquals(Comments.class.getName(), all.getComponent().getClassName());
        assertEquals("1", all.getStringExtra("id"));
    }

    @Test
    public void noCommentsNorQuestionsShowTheAddPromptsWhichNeedALogin() {
        // Title 2 has neither comments nor questions, so both blocks show their add prompts.
        Details d = start(Details.class, "id", "2");
        View f = fragment(d, R.id.comment);
        idleUntil(() -> shown(f, R.id.addComment));
        assertFalse(shown(f, R.id.linearLayout));
        f.findViewById(R.id.addComment).performClick();
        assertEquals(app.getString(R.string.error_need_auth), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(d).getNextStartedActivity());
        View q = fragment(d, R.id.question);
        idleUntil(() -> shown(q, R.id.addQuestion));
        // Clears the recorded toast, so the next assertion cannot pass on the toast from the
        // comment prompt.
        ShadowToast.reset();
        q.findViewById(R.id.addQuestion).performClick();
        assertEquals(app.getString(R.string.error_need_auth), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(d).getNextStartedActivity());

        kitsune();
        // A new card is started after logging in, and its comment prompt now opens a screen
        // carrying the title id.
        Details in = start(Details.class, "id", "2");
        View g = fragment(in, R.id.comment);
        idleUntil(() -> shown(g, R.id.addComment));
        g.findViewById(R.id.addComment).performClick();
        assertEquals("2", shadowOf(in).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void commentsOpenOnTheLastPageAndThePageButtonsMove() throws InterruptedException {
        // Title 1 holds 21 comments at 10 per page: pages 1 and 2 are full and page 3 holds 21 -
        // 20 = 1.
        Comments c = comments("1");
        RecyclerView rv = list(c, R.id.RecyclerView);
        // 21 comments, 10 a page: page 3 holds the newest; the load-more of page 4 (past the end) changes nothing
        assertEquals("3", text(c, R.id.pageNumber));
        assertEquals(1, count(c, R.id.RecyclerView));
        assertEquals("Shinigami • 20.08.2017 16:55", text(row(rv, 0), R.id.info));
        // The send panel is hidden when no one is logged in.
        assertFalse(shown(c, R.id.sendMsgPanel));

        // a page is longer than the screen: "‹" shows page 2, then page 1, and nothing more is appended;
        // the page reaches the adapter's list on the main thread only
        c.findViewById(R.id.backButton).performClick();
        // The sleep does not run the looper, so the click has emptied the list but the loaded page
        // cannot be delivered yet; the 0 shows the old page is cleared before the new one arrives.
        Thread.sleep(1500);
        assertEquals(0, count(c, R.id.RecyclerView));
        idleUntil(() -> text(c, R.id.pageNumber).equals("2") && count(c, R.id.RecyclerView) == 10);
        settle();
        assertEquals("2", text(c, R.id.pageNumber));
        assertEquals(10, count(c, R.id.RecyclerView));
        assertEquals("Грид в этой версии показан куда интереснее, чем в первой экранизации.", text(row(rv, 0), R.id.message));
        c.findViewById(R.id.backButton).performClick();
        idleUntil(() -> text(c, R.id.pageNumber).equals("1") && count(c, R.id.RecyclerView) == 10);
        assertEquals("Мария • 02.03.2017 11:20", text(row(rv, 0), R.id.info));
        // Pressing back on page 1 changes neither the page number nor the 10 rows.
        c.findViewById(R.id.backButton).performClick();
        settle();
        assertEquals("1", text(c, R.id.pageNumber));
        assertEquals(10, count(c, R.id.RecyclerView));
        c.findViewById(R.id.nextButton).performClick();
        idleUntil(() -> text(c, R.id.pageNumber).equals("2"));
        // The to-start button jumps from page 2 straight to page 1.
        c.findViewById(R.id.toStartButton).performClick();
        idleUntil(() -> text(c, R.id.pageNumber).equals("1") && count(c, R.id.RecyclerView) == 10);

        // load more: scrolled to the end, the next pages are appended, until a page past the end
        row(rv, 9);
        idleUntil(() -> count(c, R.id.RecyclerView) == 20);
        row(rv, 19);
        idleUntil(() -> count(c, R.id.RecyclerView) == 21);
        row(rv, 20);
        settle();
        assertEquals(21, count(c, R.id.RecyclerView));

        // The to-end button replaces the list with page 3 alone.
        c.findViewById(R.id.toEndButton).performClick();
        idleUntil(() -> count(c, R.id.RecyclerView) == 1);
        assertEquals("3", text(c, R.id.pageNumber));
        // Next on the last page shows the not-found toast and leaves the page number at 3.
        c.findViewById(R.id.nextButton).performClick();
        assertEquals(app.getString(R.string.error_comments_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("3", text(c, R.id.pageNumber));
    }

    @Test
    public void goToPageAndAPagePastTheEnd() {
        Comments c = comments("1");
        // Tapping the page number opens a dialog whose prompt is formatted with the page count "3"
        // and whose field is prefilled with the current page.
        c.findViewById(R.id.pageNumber).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.enter_page, "3"), text(dialog.getWindow().getDecorView(), R.id.textView));
        EditText page = (EditText) dialog.findViewById(R.id.editText);
        assertEquals("3", page.getText().toString());
        // A valid page in the range 1 to 3 loads that page: "2" gives 10 rows.
        page.setText("2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> text(c, R.id.pageNumber).equals("2") && count(c, R.id.RecyclerView) == 10);

        // an emptied field is no page either
        c.findViewById(R.id.pageNumber).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        assertEquals(app.getString(R.string.error_page_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("2", text(c, R.id.pageNumber));
        ShadowToast.reset();

        c.findViewById(R.id.pageNumber).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("4");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        assertEquals(app.getString(R.string.error_page_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("2", text(c, R.id.pageNumber));
    }

    @Test
    public void sendACommentButNotOneUnderFourCharacters() {
        // Logged in, so the send panel is visible.
        kitsune();
        Comments c = comments("1");
        assertTrue(shown(c, R.id.sendMsgPanel));
        EditText field = (EditText) c.findViewById(R.id.editText);
        // "abc" has 3 characters, one under the minimum of 4: an alert appears and page 3 on the
        // server gains nothing.
        field.setText("abc");
        c.findViewById(R.id.send).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_comment_lenght), text(alert.getWindow().getDecorView(), android.R.id.message));
        assertFalse(api(API.getComments("1", 3)).contains("abc"));

        // a send that fails keeps the typed text
        StubServer.stop();
        field.setText("Смотрю второй раз");
        c.findViewById(R.id.send).performClick();
        idleUntil(() -> app.getString(R.string.error_try_again_later).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Смотрю второй раз", field.getText().toString());
        TestSupport.startServer();

        // Sent again with the server running: page 3 grows from 1 to 2 rows, stays the shown page,
        // and the field is cleared.
        field.setText("Смотрю второй раз");
        c.findViewById(R.id.send).performClick();
        idleUntil(() -> count(c, R.id.RecyclerView) == 2);
        RecyclerView rv = list(c, R.id.RecyclerView);
        assertEquals("Смотрю второй раз", text(row(rv, 1), R.id.message));
        assertEquals("3", text(c, R.id.pageNumber));
        assertEquals("", field.getText().toString());
        assertTrue(api(API.getComments("1", 3)).contains("\"Name\":\"Kitsune\""));
    }

    @Test
    public void ownCommentsEditAndDeleteOthersOnlyCopy() {
        kitsune();
        Comments c = comments("1");
        RecyclerView rv = list(c, R.id.RecyclerView);
        // Page 1 holds both this user's comment (row 1) and the other user's (row 3).
        c.findViewById(R.id.toStartButton).performClick();
        idleUntil(() -> count(c, R.id.RecyclerView) == 10);

        row(rv, 3).findViewById(R.id.popupmenu).performClick();  // Shinigami's
        assertEquals(List.of("Копировать"), popupItems());
        choose("Копировать");
        // The clipboard receives the raw comment text, markup included.
        assertEquals("Концовка просто шикарная, <b>без спойлеров</b>.", clip(c));
        assertEquals("Скопировано", ShadowToast.getTextOfLatestToast());

        row(rv, 1).findViewById(R.id.popupmenu).performClick();  // Kitsune's own
        // An own comment offers three actions in this order.
        assertEquals(List.of("Редактировать", "Копировать", "Удалить"), popupItems());
        choose("Редактировать");
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = (EditText) edit.findViewById(R.id.editText);
        assertEquals("Озвучка отличная, спасибо AniDUB!", text.getText().toString());
        text.setText("Озвучка отличная!");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the last page reloads, and the page number says so
        idleUntil(() -> count(c, R.id.RecyclerView) == 1);
        assertEquals("3", text(c, R.id.pageNumber));
        // The edited text is stored on page 1, where the comment lives, even though the screen
        // reloaded page 3.
        assertTrue(api(API.getComments("1", 1)).contains("Озвучка отличная!\""));

        // Title 9 has two comments, with this user's first; deleting it leaves 1 row and the
        // server no longer lists the author.
        Comments nine = comments("9");
        RecyclerView rows = list(nine, R.id.RecyclerView);
        row(rows, 0).findViewById(R.id.popupmenu).performClick();
        choose("Удалить");
        idleUntil(() -> count(nine, R.id.RecyclerView) == 1);
        assertEquals("Рег милашка.", text(row(rows, 0), R.id.message));
        assertFalse(api(API.getComments("9", 1)).contains("Kitsune"));
    }

    @Test
    public void voteOnOthersCommentsOnceRememberedInCommentLikes() {
        kitsune();
        // a question post liked with the same id must not hide the comment's vote
        DBHelper helper = new DBHelper(app);
        // Stored before the screen opens, so the adapter already has it when it binds the rows.
        helper.insertQuestionLikes(helper.getWritableDatabase(), 109, 1);
        Comments c = comments("1");
        RecyclerView rv = list(c, R.id.RecyclerView);
        View r = row(rv, 0);
        // On another user's row the thumbs_up_down view is hidden; on one's own row it is shown
        // with thumb_up hidden (checked at the end).
        assertFalse(shown(r, R.id.thumbs_up_down));
        assertEquals("4", text(r, R.id.rating));
        // A down vote lowers the rating from 4 to 3, colours the down thumb and leaves the up
        // thumb plain.
        r.findViewById(R.id.thumb_down).performClick();
        idleUntil(() -> text(row(rv, 0), R.id.rating).equals("3"));
        assertEquals(R.drawable.ic_thumb_down_color, drawn((ImageView) row(rv, 0).findViewById(R.id.thumb_down)));
        assertEquals(R.drawable.ic_thumb_up, drawn((ImageView) row(rv, 0).findViewById(R.id.thumb_up)));
        // the second vote changes neither the server nor the remembered one
        row(rv, 0).findViewById(R.id.thumb_up).performClick();
        settle();
        assertEquals("3", text(row(rv, 0), R.id.rating));
        assertEquals(R.drawable.ic_thumb_down_color, drawn((ImageView) row(rv, 0).findViewById(R.id.thumb_down)));

        // one's own comment: no vote buttons
        c.findViewById(R.id.toStartButton).performClick();
        idleUntil(() -> count(c, R.id.RecyclerView) == 10);
        assertTrue(shown(row(rv, 1), R.id.thumbs_up_down));
        assertFalse(shown(row(rv, 1), R.id.thumb_up));
    }

    // ---- questions

    @Test
    public void recentQuestionsOnTheCardOpenTheThreadAndAllOfTheTitle() {
        // The recent-questions block of title 1 sits in the fragment inside R.id.question.
        Details d = start(Details.class, "id", "1");
        View f = fragment(d, R.id.question);
        idleUntil(() -> shown(f, R.id.listView));
        ListView lv = (ListView) f.findViewById(R.id.listView);
        assertEquals(2, lv.getAdapter().getCount());
        // getView builds item 1 directly from the adapter, without the list laying it out.
        View solved = lv.getAdapter().getView(1, null, lv);
        assertEquals("Где посмотреть спешлы?", text(solved, R.id.question));
        assertEquals("2", text(solved, R.id.answers));
        // A solved question shows the answered icon.
        assertEquals(R.drawable.ic_answer_yes, drawn((ImageView) solved.findViewById(R.id.status)));
        assertFalse(shown(f, R.id.addQuestion));

        // Opening a question passes its id along with the title's id and full title, which
        // QuestionPage uses for its title link.
        lv.performItemClick(null, 1, 1);
        Intent thread = shadowOf(d).getNextStartedActivity();
        assertEquals(QuestionPage.class.getName(), thread.getComponent().getClassName());
        assertEquals("1", thread.getStringExtra("id"));
        assertEquals("1", thread.getStringExtra("aId"));
        assertEquals(FMA, thread.getStringExtra("aTitle"));
        // The questions block reuses the id showAllComments for its show-all button, which opens
        // QuestionsTitle.
        f.findViewById(R.id.showAllComments).performClick();
        Intent all = shadowOf(d).getNextStartedActivity();
        assertEquals(QuestionsTitle.class.getName(), all.getComponent().getClassName());
        assertEquals(FMA, all.getStringExtra("title"));

        // the block shown again builds its view anew: the questions come once
        Fragment recent = d.getSupportFragmentManager().findFragmentById(R.id.question);
        // commitNow runs each transaction synchronously, so the fragment's view is destroyed and
        // rebuilt before the check.
        d.getSupportFragmentManager().beginTransaction().detach(recent).commitNow();
        d.getSupportFragmentManager().beginTransaction().attach(recent).commitNow();
        ListView again = (ListView) recent.getView().findViewById(R.id.listView);
        idleUntil(() -> again.getAdapter() != null);
        // Still 2, not 4: the rebuilt view does not append a second copy of the questions.
        assertEquals(2, again.getAdapter().getCount());
    }

    private static Intent form(Activity starter) {
        // The first call discards the form's entry from the plain started-activity queue, so later
        // getNextStartedActivity checks see only what the screen opens afterwards.
        shadowOf(starter).getNextStartedActivity();
        return shadowOf(starter).getNextStartedActivityForResult().intent;
    }

    /** Fills the form started by the intent, sends it, and hands the result back to the starter. */
    private void ask(Activity starter, Intent form, String title, String question) {
        // Built from the starter's intent, so the form gets the same extras the screen passed.
        QuestionAdd add = Robolectric.buildActivity(QuestionAdd.class, form).setup().get();
        ((EditText) add.findViewById(R.id.title)).setText(title);
        ((EditText) add.findViewById(R.id.question)).setText(question);
        add.findViewById(R.id.send).performClick();
        // A complete form finishes itself when sent.
        assertTrue(add.isFinishing());
        // Robolectric does not route results between activities, so the form's result code and
        // data are handed to the starter by hand.
        shadowOf(starter).receiveResult(form, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    @Test
    public void askFromTheCardPostsAndShowsTheTitlesQuestions() {
        kitsune();
        // Title 2 has no questions, so the add prompt is shown.
        Details d = start(Details.class, "id", "2");
        View g = fragment(d, R.id.question);
        idleUntil(() -> shown(g, R.id.addQuestion));
        g.findViewById(R.id.addQuestion).performClick();
        Intent form = form(d);
        assertEquals("2", form.getStringExtra("id"));

        // an empty form stays; cancelling returns nothing and posts nothing
        QuestionAdd add = Robolectric.buildActivity(QuestionAdd.class, form).setup().get();
        assertTrue(text(add, R.id.anime).startsWith("Моя геройская академия 3"));
        add.findViewById(R.id.send).performClick();
        // Sending an empty form leaves it open.
        assertFalse(add.isFinishing());
        // Leaving through the home button sets no result intent.
        add.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(shadowOf(add).getResultIntent());
        // A cancelled result with null data makes the card post nothing and open nothing.
        shadowOf(d).receiveResult(form, shadowOf(add).getResultCode(), null);
        settle();
        assertNull(shadowOf(d).getNextStartedActivity());

        ask(d, form, "Когда выйдет?", "Есть ли дата?");
        // After a successful ask the card opens the title's questions screen.
        idleUntil(() -> shadowOf(d).peekNextStartedActivity() != null);
        Intent all = shadowOf(d).getNextStartedActivity();
        assertEquals(QuestionsTitle.class.getName(), all.getComponent().getClassName());
        // The server stored the new question's title and content fields side by side.
        assertTrue(api(API.getTitleQuestions("2", 1)).contains("\"Title\":\"Когда выйдет?\",\"Content\":\"Есть ли дата?\""));
        // the card's block is made again, with the login, and lists the question
        View h = fragment(d, R.id.question);
        // The card's question fragment was created anew with the logged-in id "7" as an argument.
        assertEquals("7", d.getSupportFragmentManager().findFragmentById(R.id.question).getArguments().getString("loginId"));
        idleUntil(() -> shown(h, R.id.listView));
        assertEquals(1, ((ListView) h.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void questionsOfATitleRefreshAskAndOpen() {
        QuestionsTitle q = start(QuestionsTitle.class, "id", "1", "title", FMA);
        // Three items: the header holding the ask button, then the title's two questions.
        idleUntil(() -> count(q, R.id.recycleview) == 3);
        RecyclerView rv = list(q, R.id.recycleview);
        assertEquals(FMA, text(q, R.id.toolbar_anime));
        // Row 0 is the header; its ask layout is hidden without a login.
        assertFalse(shown(row(rv, 0), R.id.layout));  // asking needs a login
        assertEquals("Будет ли озвучка OVA?", text(row(rv, 1), R.id.question));
        row(rv, 2).findViewById(R.id.cardView).performClick();
        Intent thread = shadowOf(q).getNextStartedActivity();
        assertEquals("1", thread.getStringExtra("id"));
        assertEquals("1", thread.getStringExtra("aId"));
        assertEquals(FMA, thread.getStringExtra("aTitle"));

        kitsune();
        QuestionsTitle in = start(QuestionsTitle.class, "id", "1", "title", FMA);
        idleUntil(() -> count(in, R.id.recycleview) == 3);
        RecyclerView titles = list(in, R.id.recycleview);
        row(titles, 0).findViewById(R.id.layout).performClick();
        Intent form = form(in);
        // The form started from a title's list carries that title.
        assertEquals(FMA, form.getStringExtra("title"));
        ask(in, form, "Где OVA?", "Ищу OVA");
        // The new question is inserted under the header, at row 1, taking the count from 3 to 4.
        idleUntil(() -> count(in, R.id.recycleview) == 4);
        assertEquals("Где OVA?", text(row(titles, 1), R.id.question));

        // the other list sees it after a pull to refresh, and now offers asking too
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(q.findViewById(R.id.swipeRefreshLayout), "mListener").onRefresh();
        idleUntil(() -> count(q, R.id.recycleview) == 4);
        // This screen was built while logged out; after the refresh it shows the ask header, since
        // the login is now set.
        assertTrue(shown(row(rv, 0), R.id.layout));
    }

    @Test
    public void allQuestionsLoadMoreOpenTheTitleAndAsk() throws Exception {
        Main main = allQuestions();
        RecyclerView rv = list(main, R.id.recycleview);
        View attached = row(rv, 2);  // question 5, on title 9
        assertEquals("Когда выйдет 9 серия?", text(attached, R.id.question));
        // Only a question tied to a title shows the title link, which opens that title's card.
        assertTrue(shown(attached, R.id.layout_title));
        attached.findViewById(R.id.layout_title).performClick();
        assertEquals("9", shadowOf(main).getNextStartedActivity().getStringExtra("id"));
        View plain = row(rv, 1);
        assertFalse(shown(plain, R.id.layout_title));
        plain.findViewById(R.id.cardView).performClick();
        Intent thread = shadowOf(main).getNextStartedActivity();
        assertEquals("6", thread.getStringExtra("id"));
        // A question not tied to a title opens its thread without an "aId" extra.
        assertNull(thread.getStringExtra("aId"));

        // Scrolling to the last row asks for another page; there is none, so the count stays 7.
        row(rv, 6);
        settle();
        assertEquals(7, count(main, R.id.recycleview));

        // a pull to refresh reaches the adapter's list only on the main thread, which is not running here
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The looper is not run during the sleep, so the refreshed list has not replaced the old
        // one yet.
        Thread.sleep(1000);
        assertEquals(7, count(main, R.id.recycleview));
        // Once idle, refreshing ends and the list holds at least the header and page 1.
        idleUntil(() -> !swipe.isRefreshing() && count(main, R.id.recycleview) >= 6);

        row(rv, 0).findViewById(R.id.layout).performClick();
        Intent form = form(main);
        // Asking from the all-questions list starts the form with no extras at all.
        assertNull(form.getExtras());
        ask(main, form, "Тёмная тема есть?", "Глаза устают");
        // The new question appears at row 1, right under the header, once the list is reloaded.
        idleUntil(() -> main.findViewById(R.id.recycleview) != null && count(main, R.id.recycleview) >= 6
                && text(row(list(main, R.id.recycleview), 1), R.id.question).equals("Тёмная тема есть?"));
    }

    @Test
    public void allQuestionsOfferAskingOnceLoggedInAndRefreshed() {
        // The drawer item 25 extra makes Main open on the list of all questions.
        Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("drawerItemId", 25)).setup().get();
        idleUntil(() -> main.findViewById(R.id.recycleview) != null && count(main, R.id.recycleview) == 7);
        RecyclerView rv = list(main, R.id.recycleview);
        // Logged out, so the header's ask layout is hidden.
        assertFalse(shown(row(rv, 0), R.id.layout));
        kitsune();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        idleUntil(() -> !swipe.isRefreshing());
        // After logging in and refreshing, the header shows the ask layout and its shadow.
        assertTrue(shown(row(rv, 0), R.id.layout));
        assertTrue(shown(row(rv, 0), R.id.shadow));
    }

    private Main allQuestions() {
        // Logged in, so the header shows the ask layout.
        kitsune();
        Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("drawerItemId", 25)).setup().get();
        // page 1 (5 questions and the header) ends near the list's end: page 2 is appended at once
        idleUntil(() -> main.findViewById(R.id.recycleview) != null && count(main, R.id.recycleview) == 7);
        return main;
    }

    @Test
    public void aQuestionThatCouldNotBePostedSaysSo() {
        // The form opens while the server is up; only the post after it fails.
        Main main = allQuestions();
        row(list(main, R.id.recycleview), 0).findViewById(R.id.layout).performClick();
        Intent form = form(main);
        StubServer.stop();
        ask(main, form, "Тёмная тема есть?", "Глаза устают");
        idleUntil(() -> app.getString(R.string.error_try_again_later).equals(ShadowToast.getTextOfLatestToast()));
    }

    private QuestionPage thread(String... extras) {
        QuestionPage p = start(QuestionPage.class, extras);
        // Waits for at least the question row.
        idleUntil(() -> count(p, R.id.recycleview) > 0);
        return p;
    }

    @Test
    public void questionPageAnswerVoteAndMarkTheSolution() {
        shinigami();
        // As the asker, this user may mark a solution; the title extras enable the title action in
        // the toolbar.
        QuestionPage p = thread("id", "2", "aId", "1", "aTitle", FMA);
        RecyclerView rv = list(p, R.id.recycleview);
        View question = row(rv, 0);
        assertEquals("Будет ли озвучка OVA?", text(question, R.id.title));
        // The question row itself has no rating controls.
        assertFalse(shown(question, R.id.layout_rating));
        View answer = row(rv, 1);
        assertEquals("Elrelix • 03.06.2017 09:10", text(answer, R.id.info));
        assertFalse(shown(answer, R.id.solved));

        // An up vote on the answer raises its rating from 3 to 4 and colours the up thumb.
        answer.findViewById(R.id.thumb_up).performClick();
        idleUntil(() -> text(row(rv, 1), R.id.rating).equals("4"));
        assertEquals(R.drawable.ic_thumb_up_color, drawn((ImageView) row(rv, 1).findViewById(R.id.thumb_up)));

        row(rv, 1).findViewById(R.id.popupmenu_rating).performClick();
        // On another user's answer to an unsolved question of their own, the asker gets the
        // mark-solution action.
        assertEquals(List.of("Копировать", "Отметить решением"), popupItems());
        choose("Отметить решением");
        idleUntil(() -> shown(row(rv, 1), R.id.solved));
        assertEquals(app.getString(R.string.made_decision), ShadowToast.getTextOfLatestToast());
        // The server now records the question as solved.
        assertTrue(api(API.getPageOfQuestion("2")).contains("\"Solved\":1"));

        ((EditText) p.findViewById(R.id.editText)).setText("Спасибо!");
        p.findViewById(R.id.send).performClick();
        // The answer is appended as a third row.
        idleUntil(() -> count(p, R.id.recycleview) == 3);
        assertEquals("Спасибо!", text(row(rv, 2), R.id.message));

        // The copy and browser actions use the question's page address, built from the question
        // id.
        p.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy));
        assertEquals("http://online.videosite.example/ask/2", clip(p));
        p.onOptionsItemSelected(new RoboMenuItem(R.id.action_browser));
        assertEquals(Uri.parse("http://online.videosite.example/ask/2"), shadowOf(p).getNextStartedActivity().getData());
        // The title action opens the card of the "aId" title.
        p.onOptionsItemSelected(new RoboMenuItem(R.id.action_anime));
        assertEquals("1", shadowOf(p).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void aSolutionTheServerDidNotGetIsNotMarked() {
        shinigami();
        // Opened without title extras; marking a solution does not need them.
        QuestionPage p = thread("id", "2");
        RecyclerView rv = list(p, R.id.recycleview);
        row(rv, 1).findViewById(R.id.popupmenu_rating).performClick();
        // Stopped after the menu is open, so only the mark request fails.
        StubServer.stop();
        choose("Отметить решением");
        idleUntil(() -> ShadowToast.shownToastCount() > 0);
        settle();
        // A mark the server did not accept leaves the answer unmarked and the action still
        // offered.
        assertFalse(shown(row(rv, 1), R.id.solved));
        assertEquals(app.getString(R.string.error_try_again_later), ShadowToast.getTextOfLatestToast());
        row(rv, 1).findViewById(R.id.popupmenu_rating).performClick();
        assertEquals(List.of("Копировать", "Отметить решением"), popupItems());
    }

    @Test
    public void onlyTheAskerMarksASolutionOnlyOnOthersPostsOnlyOnce() {
        kitsune();  // not the asker of question 2
        QuestionPage p = thread("id", "2");
        row(list(p, R.id.recycleview), 1).findViewById(R.id.popupmenu_rating).performClick();
        // Not the asker: only copy is offered, and without title extras the toolbar has no title
        // action.
        assertEquals(List.of("Копировать"), popupItems());
        assertNull(((Toolbar) p.findViewById(R.id.activity_main_toolbar)).getMenu().findItem(R.id.action_anime));

        shinigami();
        p = thread("id", "2");
        // On the asker's own question row only copy is offered.
        row(list(p, R.id.recycleview), 0).findViewById(R.id.popupmenu_title).performClick();  // own question
        assertEquals(List.of("Копировать"), popupItems());
        // Question 1 is already solved: row 1 shows the solved mark and row 2 offers only copy.
        p = thread("id", "1");  // solved already
        row(list(p, R.id.recycleview), 2).findViewById(R.id.popupmenu_rating).performClick();
        assertEquals(List.of("Копировать"), popupItems());
        assertTrue(shown(row(list(p, R.id.recycleview), 1), R.id.solved));

        // Empty values act as logged out: vote controls still show and the send panel is hidden.
        TestSupport.login("", "", "");
        p = thread("id", "1");
        assertTrue(shown(row(list(p, R.id.recycleview), 1), R.id.thumbs_up_down));
        assertFalse(shown(p, R.id.sendMsgPanel));
    }

    @Test
    public void anAnswerOrQuestionThatFailsToPostSaysSoAndTheAnswerKeepsItsText() {
        shinigami();
        String failed = app.getString(R.string.error_try_again_later);
        QuestionPage p = thread("id", "2");
        // Every screen loads while the server is up, so only the four posts that follow fail.
        QuestionsTitle q = start(QuestionsTitle.class, "id", "1", "title", FMA);
        idleUntil(() -> count(q, R.id.recycleview) == 3);
        Details d = start(Details.class, "id", "2");
        View g = fragment(d, R.id.question);
        idleUntil(() -> shown(g, R.id.addQuestion));
        Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("drawerItemId", 25)).setup().get();
        idleUntil(() -> main.findViewById(R.id.recycleview) != null && count(main, R.id.recycleview) == 7);
        settle();
        StubServer.stop();
        try {
            ((EditText) p.findViewById(R.id.editText)).setText("Спасибо!");
            p.findViewById(R.id.send).performClick();
            idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
            // A failed answer keeps the typed text, as a failed comment does.
            assertEquals("Спасибо!", ((EditText) p.findViewById(R.id.editText)).getText().toString());

            ShadowToast.reset();
            row(list(q, R.id.recycleview), 0).findViewById(R.id.layout).performClick();
            ask(q, form(q), "Где OVA?", "Ищу OVA");
            idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

            ShadowToast.reset();
            g.findViewById(R.id.addQuestion).performClick();
            ask(d, form(d), "Когда выйдет?", "Есть ли дата?");
            idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
            // A failed ask from the card does not open the questions screen.
            assertNull(shadowOf(d).getNextStartedActivity());  // no questions screen

            ShadowToast.reset();
            row(list(main, R.id.recycleview), 0).findViewById(R.id.layout).performClick();
            ask(main, form(main), "Тёмная тема есть?", "Глаза устают");
            idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restarts the server even if an assertion fails.
            TestSupport.startServer();
        }
    }

    @Test
    public void askDeepLinkOpensTheThread() {
        // A question's page address is a deep link: the package manager resolves it to
        // QuestionPage, which takes the question id from the path.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://online.videosite.example/ask/3"));
        assertEquals(QuestionPage.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        QuestionPage p = Robolectric.buildActivity(QuestionPage.class, link).setup().get();
        idleUntil(() -> count(p, R.id.recycleview) == 2);
        assertEquals("Не работает плеер на Android 4.4", text(row(list(p, R.id.recycleview), 0), R.id.title));
        // Opened from a link there are no title extras, so the title label is hidden.
        assertFalse(shown(p, R.id.toolbar_anime));
    }
}
