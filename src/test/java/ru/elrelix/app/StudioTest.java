/*
 * Robolectric tests that drive Main, its fragments and the Donations activity against StubServer
 * replies, checking what the screens show and which intents they start. Each test resets the
 * server in setUp, and may then replace one reply with StubServer.put or stop the server. It then
 * builds an activity and waits with TestSupport.idleUntil, because replies come on other threads
 * and reach the views only when the paused main looper runs. The shared helpers work in pairs. row
 * scrolls and waits for a bound holder. started pops the next launched intent, so each launch is
 * read once, in order.
 */
package ru.elrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.lucasr.twowayview.TwoWayView;

import stubserver.StubServer;

import ru.elrelix.app.ui.activity.Donations;
import ru.elrelix.app.ui.activity.Main;
import ru.elrelix.app.ui.fragment.News;
import ru.elrelix.app.ui.fragment.RecommendPage;
import ru.elrelix.app.ui.fragment.TitleList;

/** TOP-20, news, the studio page and donations against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {

    @Before
    public void setUp() {
        // The reset also undoes replies that an earlier test replaced with StubServer.put.
        TestSupport.startServer();
    }

    /**
     * Builds Main through resume with a drawerItemId extra, which selects the section shown first
     * (the tests below then find RecommendPage or News fragments).
     */
    private static Main main(int drawerItemId) {
        return Robolectric.buildActivity(Main.class, new Intent(RuntimeEnvironment.getApplication(), Main.class)
                .putExtra("drawerItemId", drawerItemId)).setup().get();
    }

    private static RecyclerView list(View root, int id) {
        return (RecyclerView) root.findViewById(id);
    }

    /**
     * scrollToPosition only requests a layout; the holder appears after the looper runs, so this
     * waits for it, failing after 30 s if it never binds.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next started intent, or returns null if nothing was started since the last call.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Finds the RecommendPage whose "category" argument matches among all fragments of the
     * manager, and fails the test if there is none.
     */
    private static RecommendPage page(Main main, int category) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof RecommendPage && f.getArguments().getInt("category") == category) return (RecommendPage) f;
        throw new AssertionError("no page " + category);
    }

    @Test
    public void top20ListsBothCategoriesInOrderAndOpensTheCard() {
        Main main = main(24);
        RecyclerView series = list(page(main, 0).getView(), R.id.recycleview);
        RecyclerView films = list(page(main, 1).getView(), R.id.recycleview);
        // Waits for both replies, 7 series rows and 2 film rows; asserting straight away would run
        // before the lists fill.
        TestSupport.idleUntil(() -> series.getAdapter().getItemCount() == 7 && films.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, series.getVisibility());

        View first = row(series, 0);
        assertEquals("Стальной алхимик: Братство", text(first, R.id.ruTitle));
        assertEquals("Fullmetal Alchemist: Brotherhood", text(first, R.id.title));
        // Only the first row shows the position_first mark; the next row below has it GONE.
        assertEquals(View.VISIBLE, first.findViewById(R.id.position_first).getVisibility());
        View second = row(series, 1);
        assertEquals("Созданный в Бездне", text(second, R.id.ruTitle));
        assertEquals(View.GONE, second.findViewById(R.id.position_first).getVisibility());
        assertEquals("Унесённые призраками", text(row(films, 0), R.id.ruTitle));
        assertEquals("Твоё имя", text(row(films, 1), R.id.ruTitle));

        // The row's inner layout view takes the click, which opens Details with the release id "9"
        // as a string extra.
        second.findViewById(R.id.layout).performClick();
        Intent card = started(main);
        assertEquals("ru.elrelix.app.ui.activity.Details", card.getComponent().getClassName());
        assertEquals("9", card.getStringExtra("id"));

        // the same page shown again builds its view anew: the rows come once
        RecommendPage page = page(main, 0);
        // commitNow runs each transaction at once, so the view is torn down and rebuilt before
        // page.getView() is read.
        main.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        RecyclerView again = list(page.getView(), R.id.recycleview);
        TestSupport.idleUntil(() -> again.getVisibility() == View.VISIBLE);
        // Still 7, not 14: rebuilding the view did not add the rows a second time.
        assertEquals(7, again.getAdapter().getItemCount());
    }

    private static News news(Main main) {
        return (News) main.getSupportFragmentManager().findFragmentById(R.id.frgmCont);
    }

    @Test
    public void newsLoadsPagesRefreshesAndOpensAPost() throws Exception {
        Main main = main(28);
        View root = news(main).getView();
        RecyclerView posts = list(root, R.id.recycleview);
        // The first page holds 5 posts.
        TestSupport.idleUntil(() -> posts.getAdapter().getItemCount() == 5);
        View first = row(posts, 0);
        assertEquals("Анонс третьего сезона «Моей геройской академии»", text(first, R.id.title));

        // the end of the first page asks for the next one (offset 5): two more posts of category 27
        posts.scrollToPosition(4);
        // 7 is the 5 first posts plus the 2 of the next page, appended rather than replacing.
        TestSupport.idleUntil(() -> posts.getAdapter().getItemCount() == 7);
        assertEquals("Что смотреть весной 2017", text(row(posts, 5), R.id.title));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        // Once loading stops the count stays 7, so no further page was fetched.
        TestSupport.idleUntil(() -> !swipe.isRefreshing());
        assertEquals(7, posts.getAdapter().getItemCount());

        // pull to refresh (at the top of the list) starts again from the first page with the stored nonce
        row(posts, 0);
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private field and calls onRefresh as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // the reply reaches the adapter's list only on the main thread, which is not running here
        Thread.sleep(1000);
        // Read before any idling, the list still holds the old 7 items.
        assertEquals(7, posts.getAdapter().getItemCount());
        TestSupport.idleUntil(() -> !swipe.isRefreshing());
        // After idling the list holds 5, so a refresh replaces the list with the first page
        // instead of appending.
        assertEquals(5, posts.getAdapter().getItemCount());

        // A tap on a post starts an ACTION_VIEW intent with that post's link.
        row(posts, 0).performClick();
        Intent post = started(main);
        assertEquals(Intent.ACTION_VIEW, post.getAction());
        assertEquals("http://portal.example/anons-tretego-sezona-geroyskoy-akademii/", post.getDataString());
    }

    @Test
    public void newsShowsRetryWhenThePortalIsDownAndRetries() throws Exception {
        // With StubServer stopped, every request of this screen fails.
        StubServer.stop();
        Main main = main(28);
        View root = news(main).getView();
        TestSupport.idleUntil(() -> root.findViewById(R.id.no_connect).getVisibility() == View.VISIBLE);
        // The failure shows no_connect and hides the progress bar.
        assertEquals(View.GONE, root.findViewById(R.id.progressBar).getVisibility());
        // a retry while the portal is still down fails the same way
        root.findViewById(R.id.rButton).performClick();
        // Waiting for VISIBLE first matters: waiting only for GONE would pass at once, before the
        // retry's request ran.
        TestSupport.idleUntil(() -> root.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE);
        TestSupport.idleUntil(() -> root.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        // Restarting brings the replies back, but the fragment still holds nothing from a
        // successful first load.
        TestSupport.startServer();
        // a pull to refresh without the start page's nonce ends and keeps the retry
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestSupport.idleUntil(() -> !swipe.isRefreshing());
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_connect).getVisibility());

        // The retry button reloads: the list fills with 5 posts and the error view goes away.
        root.findViewById(R.id.rButton).performClick();
        RecyclerView posts = list(root, R.id.recycleview);
        TestSupport.idleUntil(() -> posts.getAdapter().getItemCount() == 5 && posts.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.no_connect).getVisibility());

        // the list takes a finger's tap again: the post opens
        View first = row(posts, 0);
        // The tap lands at the row's centre in the list's coordinates; for example, a row at left
        // 0 with width 400 gives x = 200.
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart make a short tap, which the list passes on to the row as a
        // click.
        posts.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        posts.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // peekNextStartedActivity leaves the intent queued, so started(main) can still read it
        // below.
        TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("http://portal.example/anons-tretego-sezona-geroyskoy-akademii/", started(main).getDataString());
    }

    /**
     * Switches Main to the studio page through its menu item and waits for the new fragment's
     * view. The page is one vertical list whose row 0 is the header and whose rows 1 to 3 each
     * hold a horizontal list.
     */
    private static RecyclerView studio(Main main) {
        shadowOf(main).clickMenuItem(R.id.studio);
        TestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frgmCont).getView() != null);
        return list(main.getSupportFragmentManager().findFragmentById(R.id.frgmCont).getView(), R.id.my_recycler_view);
    }

    /**
     * The h1600dp qualifier gives a screen 1600 dp tall, so more of the page's rows fit on screen
     * at once.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void studioPageShowsCarouselLinksReleasesVideosAndPosts() {
        Main main = main(1);
        RecyclerView rows = studio(main);

        View header = row(rows, 0);
        // The carousel's ViewPager is the first child of carouselView and holds 5 slides.
        ViewPager carousel = (ViewPager) ((android.view.ViewGroup) header.findViewById(R.id.carouselView)).getChildAt(0);
        assertEquals(5, carousel.getAdapter().getCount());
        TwoWayView links = (TwoWayView) header.findViewById(R.id.list);
        assertEquals(4, links.getAdapter().getCount());
        assertEquals("Twitch", links.getAdapter().getItem(2));
        // With a null view, performItemClick calls the item click listener for position 2, the
        // third link, without any touch.
        links.performItemClick(null, 2, 2);
        assertEquals("http://www.twitch.tv/example_streamer", started(main).getDataString());

        RecyclerView releases = list(row(rows, 1), R.id.recycler_view_list);
        RecyclerView videos = list(row(rows, 2), R.id.recycler_view_list);
        RecyclerView posts = list(row(rows, 3), R.id.recycler_view_list);
        // Each inner list gets its adapter only when its own reply arrives, so all three are
        // waited for.
        TestSupport.idleUntil(() -> releases.getAdapter() != null && videos.getAdapter() != null && posts.getAdapter() != null);
        assertEquals(5, releases.getAdapter().getItemCount());
        assertEquals(5, videos.getAdapter().getItemCount());
        assertEquals(5, posts.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, releases.getVisibility());

        row(releases, 0).findViewById(R.id.layout).performClick();
        // A release click opens the card activity with the release id as a string extra.
        assertEquals("2", started(main).getStringExtra("id"));
        row(videos, 0).findViewById(R.id.layout).performClick();
        assertEquals("https://www.youtube.com/watch?v=kX3nB4PpJko", started(main).getDataString());
        View post = row(posts, 0);
        assertEquals("Восьмая серия «Созданного в Бездне» уже на сайте!", text(post, R.id.text));
        assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, post.getLayoutParams().width);  // the card fills the row
        post.findViewById(R.id.layout).performClick();
        assertEquals("https://vk.com/wall-10000000_1204", started(main).getDataString());
        // The posts row's header opens the wall page itself rather than a single post.
        row(rows, 3).findViewById(R.id.relativeLayout).performClick();
        assertEquals("https://vk.com/wall-10000000", started(main).getDataString());

        // the releases' header opens the catalogue filtered by the studio
        row(rows, 1).findViewById(R.id.relativeLayout).performClick();
        TestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frgmCont) instanceof TitleList);
        Fragment catalogue = main.getSupportFragmentManager().findFragmentById(R.id.frgmCont);
        // The catalogue opens with filter 5 and the studio name as its query.
        assertEquals(5, catalogue.getArguments().getInt("filter"));
        assertEquals("Студийная банда AD", catalogue.getArguments().getString("query"));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void vkPostsShowPictureAndBadgesByAttachmentsWhileAFailedFeedStaysEmpty() {
        // Replaces the video reply for this test only; setUp resets it before the next test.
        StubServer.put("youtube", "{\"playlist\":\"UUother\",\"videos\":[]}");
        RecyclerView rows = studio(main(1));
        RecyclerView videos = list(row(rows, 2), R.id.recycler_view_list);
        RecyclerView posts = list(row(rows, 3), R.id.recycler_view_list);
        TestSupport.idleUntil(() -> videos.getAdapter() != null && posts.getAdapter() != null);
        // The empty reply still sets an adapter, with no items.
        assertEquals(0, videos.getAdapter().getItemCount());

        // post: picture, and the repost / video / link badges
        int[][] expected = {{1, 0, 0, 1}, {1, 0, 1, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}, {1, 0, 1, 0}};
        for (int i = 0; i < expected.length; i++) {
            View post = row(posts, i);
            int[] shown = {post.findViewById(R.id.image).getVisibility(), post.findViewById(R.id.repost).getVisibility(),
                    post.findViewById(R.id.video).getVisibility(), post.findViewById(R.id.link).getVisibility()};
            for (int j = 0; j < 4; j++) assertEquals("post " + i + " view " + j, expected[i][j] == 1 ? View.VISIBLE : View.GONE, shown[j]);
        }
        // Both sides format the same instant with the same pattern in the default time zone, so
        // the check holds wherever the test runs.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy в HH:mm").format(new Date(1503500400000L)), text(row(posts, 0), R.id.date));
    }

    /**
     * Builds Donations and waits for its list to become visible, which happens once the reply is
     * in.
     */
    private static Donations donations() {
        Donations donations = Robolectric.buildActivity(Donations.class).setup().get();
        RecyclerView rows = list(donations.getWindow().getDecorView(), R.id.recycleview);
        TestSupport.idleUntil(() -> rows.getVisibility() == View.VISIBLE);
        return donations;
    }

    /**
     * Returns the latest dialog Robolectric saw shown; once a click opens a new dialog, this
     * returns the new one.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void donationsListDonorsAndGiveThePaymentDetails() {
        Donations donations = donations();
        RecyclerView rows = list(donations.getWindow().getDecorView(), R.id.recycleview);
        // 4 rows: the header row at 0 plus one row per donor, so the one-donor reply in the next
        // test gives 2.
        assertEquals(4, rows.getAdapter().getItemCount());
        View header = row(rows, 0);
        assertEquals("Проект живёт на ваши пожертвования: хостинг, плеер и озвучка.", text(header, R.id.text));
        View top = row(rows, 1);
        assertEquals("Shinigami", text(top, R.id.name));
        assertEquals("3000 ₽", text(top, R.id.amount));
        // Only the top donor row shows the position_first mark.
        assertEquals(View.VISIBLE, top.findViewById(R.id.position_first).getVisibility());
        assertEquals(View.GONE, row(rows, 2).findViewById(R.id.position_first).getVisibility());
        // A donor row opens the donor's profile link.
        top.findViewById(R.id.layout).performClick();
        assertEquals("https://vk.com/id220915", started(donations).getDataString());

        header.findViewById(R.id.helpButton).performClick();
        assertEquals("Кто такие меценаты?", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        dialog().dismiss();

        header.findViewById(R.id.donateButton).performClick();
        Dialog donate = dialog();
        // The donate dialog fills each payment field from the reply.
        assertEquals("+79031234567", ((TextView) donate.findViewById(R.id.qiwi_text)).getText().toString());
        assertEquals("4276 3800 0000 0000", ((TextView) donate.findViewById(R.id.card_text)).getText().toString());
        donate.findViewById(R.id.layout_qiwi).performClick();
        // The action dialog opened by the payment row shows only after the looper runs, so the
        // test waits until the latest dialog is no longer donate.
        TestSupport.idleUntil(() -> dialog() != donate);
        assertEquals(2, dialog().getListView().getCount());
        // Action 0 copies the shown value to the clipboard and shows a toast.
        dialog().getListView().performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) donations.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+79031234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Скопировано в буфер обмена", ShadowToast.getTextOfLatestToast());
        donate.findViewById(R.id.layout_ym).performClick();
        // For this row, action 1 opens a web page.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("https://money.yandex.ru/", started(donations).getDataString());
        donate.findViewById(R.id.layout_card).performClick();
        // The card row offers a single action.
        assertEquals(1, dialog().getListView().getCount());
    }

    @Test
    public void oneDonorStillCarriesTheHeaderTextAndPaymentDetails() {
        // A reply with one donor and its own texts, replacing the default for this test only.
        StubServer.put("donations", "{\"text\":\"Спасибо!\",\"qiwi\":\"+7900\",\"card\":\"1111\",\"wm\":\"R1\",\"ym\":\"4100\","
                + "\"donors\":[{\"name\":\"Kitsune\",\"link\":\"https://vk.com/id1\",\"amount\":500}]}");
        RecyclerView rows = list(donations().getWindow().getDecorView(), R.id.recycleview);
        // One donor gives 2 rows, the header plus that donor.
        assertEquals(2, rows.getAdapter().getItemCount());
        View header = row(rows, 0);
        assertEquals("Спасибо!", text(header, R.id.text));
        header.findViewById(R.id.donateButton).performClick();
        // wm_text shows the reply's "wm" value.
        assertEquals("R1", ((TextView) dialog().findViewById(R.id.wm_text)).getText().toString());
    }
}
