/*
 * Robolectric tests cover the episode list that Details opens, the player chooser, the VideoPlayer
 * activity and the Torrents tracker search. setUp starts the server and installs a
 * ShadowMediaPlayer create listener that keeps the newest player's shadow in media[0]; playing()
 * reads it to learn which stream has started. play() taps an episode row, optionally confirms the
 * chooser, and returns the Intent that Details started for result 2, which the VideoPlayer tests
 * then build from after registering stream durations. openTorrentFiles stores the Torrents
 * activity in the activity field, which download() and the later assertions rely on.
 */
package ru.elrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.model.EpisodeModel;
import ru.elrelix.app.ui.activity.Details;
import ru.elrelix.app.ui.activity.Torrents;
import ru.elrelix.app.ui.activity.VideoPlayer;
import ru.elrelix.app.ui.fragment.Episodes;
import stubserver.StubServer;

/** Episodes, the built-in video player and the tracker, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    // In stubs/server-data.json: title 1 has 3 Mirror (vk.com) and 2 Elrelix episodes, title 2 has
    // none, title 9 has 2 Mirror episodes on moonwalk.
    private static final String TITLE = "1", EMPTY_TITLE = "2", MW_TITLE = "9";

    private Details details;
    /**
     * A one-element array so the setUp lambda can replace the value. Each new MediaPlayer
     * overwrites it, so it always refers to the most recently created one.
     */
    private final ShadowMediaPlayer[] media = new ShadowMediaPlayer[1];

    @Before
    public void setUp() {
        TestSupport.startServer();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media[0] = shadow);
    }

    private View openEpisodes(String id) {
        details = Robolectric.buildActivity(Details.class, new Intent().putExtra("id", id)).setup().get();
        View watch = details.findViewById(R.id.watch);
        // watch gets its listener only after the card loads; waiting for it keeps the click from
        // doing nothing.
        TestSupport.idleUntil(watch::hasOnClickListeners);
        watch.performClick();
        TestSupport.idleUntil(() -> details.getSupportFragmentManager().findFragmentByTag("episodes") != null);
        return ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("episodes")).getView();
    }

    private static ListView listOf(View view, int id, int count) {
        ListView list = (ListView) view.findViewById(id);
        // Waits for an exact row count, so an adapter still holding the other source's rows is not
        // taken.
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static void click(View view) {
        view.performClick();
        // Runs queued main-looper tasks so the click's effects are in place before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void episodeListShowsLabelsViewedFlagsAndScrollsToLastViewed() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // Marks episode 2 of title 1 as viewed in advance. Row 1 should then show the flag, and
        // the list should scroll to it.
        db.insertLastview(db.getWritableDatabase(), 1, 2);
        ListView list = listOf(openEpisodes(TITLE), R.id.list, 3);
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertEquals("1 серия", text(first, R.id.ruTitle));
        assertEquals("AniDUB", text(first, R.id.dubber));
        assertEquals(View.GONE, first.findViewById(R.id.lastViewFlag).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.lastViewFlag).getVisibility());
        // A name without "N серия" is shown whole, with no dubber
        View third = list.getAdapter().getView(2, null, list);
        assertEquals("Спешл: Слепой алхимик", text(third, R.id.ruTitle));
        assertEquals(View.GONE, third.findViewById(R.id.dubber).getVisibility());
        // scrolled to the last viewed episode's row
        assertEquals(1, list.getSelectedItemPosition());

        second.findViewById(R.id.lastViewFlag).performLongClick();
        // A second of looper time lets the delete that the long press started finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(db.getLastviewFromDB(db.getWritableDatabase(), 1, 2));
    }

    @Test
    public void sourceSwitchExplainsOnceThenLoadsElrelix() {
        View view = openEpisodes(TITLE);
        listOf(view, R.id.list, 3);
        SwitchCompat source = (SwitchCompat) view.findViewById(R.id.mSwitch);
        // The first tap only explains: the switch stays off and first_click_second_player is
        // saved.
        source.performClick();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(details.getString(R.string.alternative_source), shadowOf(explanation).getTitle());
        assertFalse(source.isChecked());
        assertTrue(TestSupport.prefs().getBoolean("first_click_second_player", false));

        // The second tap really switches: second_player is saved and the list reloads with the two
        // Elrelix episodes.
        source.performClick();
        ListView list = listOf(view, R.id.list, 2);
        assertTrue(TestSupport.prefs().getBoolean("second_player", false));
        assertEquals("1 серия", text(list.getAdapter().getView(0, null, list), R.id.ruTitle));
    }

    @Test
    public void titleWithoutEpisodesSaysSoInElrelixSource() {
        // Both flags are preset, so the switch starts on and no explanation dialog appears.
        TestSupport.prefs().edit().putBoolean("second_player", true).putBoolean("first_click_second_player", true).commit();
        View view = openEpisodes(EMPTY_TITLE);
        TestSupport.idleUntil(() -> view.findViewById(R.id.error_no_episodes).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void titleWithoutEpisodesSaysSoInMirrorSource() {
        View view = openEpisodes(EMPTY_TITLE);
        TestSupport.idleUntil(() -> view.findViewById(R.id.error_no_episodes).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.progressBar).getVisibility());
    }

    // a reply with the error flag (no such title), then no connection at all: both end in the error text
    @Test
    public void failedEpisodeRequestShowsTheErrorText() {
        details = Robolectric.buildActivity(Details.class, new Intent().putExtra("id", TITLE)).setup().get();
        TestSupport.idleUntil(details.findViewById(R.id.watch)::hasOnClickListeners);
        try {
            // The first pass uses an id that gets an error-flag reply. The second pass uses the
            // real title with the server stopped, so the request fails at connection.
            for (String id : new String[]{"404", TITLE}) {
                if (id.equals(TITLE)) StubServer.stop();
                Episodes episodes = new Episodes();
                Bundle args = new Bundle();
                args.putString("id", id);
                episodes.setArguments(args);
                // Each pass uses its own tag, so the second dialog is a new fragment rather than
                // the first one reused.
                episodes.show(details.getSupportFragmentManager(), "episodes" + id);
                TestSupport.idleUntil(() -> episodes.getView() != null && episodes.getView().findViewById(R.id.error_no_episodes).getVisibility() == View.VISIBLE);
                assertEquals(View.GONE, episodes.getView().findViewById(R.id.progressBar).getVisibility());
            }
        } finally {
            TestSupport.startServer();
        }
    }

    /** Taps the episode row and returns what the list's activity started for result 2. */
    private Intent play(View view, String title, int count, int row, boolean choose) {
        ListView list = listOf(view, R.id.list, count);
        View item = list.getAdapter().getView(row, null, list);
        item.findViewById(R.id.item).performClick();
        if (choose) {
            android.support.v7.app.AlertDialog chooser = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            ListView players = (ListView) chooser.findViewById(R.id.list);
            // The chooser preselects row 0 and offers one row per name in R.array.name_player.
            assertEquals(0, players.getCheckedItemPosition());
            assertEquals(details.getResources().getStringArray(R.array.name_player).length, players.getCount());
            chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The result Intent appears only after background work, so it is peeked at until present
        // and then consumed below.
        TestSupport.idleUntil(() -> shadowOf(details).peekNextStartedActivityForResult() != null);
        assertEquals(View.GONE, item.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.hideListview).getVisibility());
        // Rows are 0-based and the last-view episode numbers are 1-based: row 1 is stored as
        // episode 2.
        assertTrue(new DBHelper(details).getLastviewFromDB(new DBHelper(details).getWritableDatabase(), Integer.parseInt(title), row + 1));
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        return started.intent;
    }

    @Test
    public void firstPlayAsksForPlayerThenStartsBuiltInWithQualitiesAndIndex() {
        Intent intent = play(openEpisodes(TITLE), TITLE, 3, 1, true);
        assertTrue(TestSupport.prefs().getBoolean("is_no_first_play", false));
        // Confirming the chooser at row 0 saves "0" as video_player and sets the flag that stops
        // the question on later plays.
        assertEquals("0", TestSupport.prefs().getString("video_player", null));
        assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
        Map<?, ?> quality = (Map<?, ?>) intent.getSerializableExtra("quality");
        assertEquals("http://cdn.service.example/video/1/2/720.mp4", quality.get("720"));
        assertEquals(2, quality.size());
        // The episode extra is the tapped row index, 1, and the full three-item list travels with
        // it for next and previous.
        assertEquals(1, intent.getIntExtra("episode", -1));
        assertEquals(TITLE, intent.getStringExtra("aid"));
        assertTrue(intent.getBooleanExtra("fromEpisodesList", false));
        assertEquals(3, ((ArrayList<?>) intent.getSerializableExtra("listData")).size());
        assertEquals("Стальной алхимик: Братство - 2 серия AniDUB", intent.getStringExtra("title"));
    }

    @Test
    public void otherPlayerGetsTheStreamThroughActionView() {
        // These prefs skip the chooser, pick player "1", which plays through ACTION_VIEW, and set
        // quality "1", which takes the first quality name. For title 9 episode 1 that gives the
        // 360 stream.
        TestSupport.prefs().edit().putBoolean("is_no_first_play", true).putString("video_player", "1").putString("video_quality", "1").commit();
        Intent intent = play(openEpisodes(MW_TITLE), MW_TITLE, 2, 0, false);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals("http://cdn.service.example/video/9/1/360.mp4", intent.getDataString());
    }

    private static final String EP2_360 = "http://cdn.service.example/video/1/2/360.mp4", EP2_720 = "http://cdn.service.example/video/1/2/720.mp4",
            EP3_720 = "http://cdn.service.example/video/1/3/720.mp4";

    private static void register(String... streams) {
        for (String stream : streams) {
            // MediaInfo(1500000, 0) gives each stream a 1,500,000 ms duration and no preparation
            // delay, so the shadow player can prepare and start it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(1500000, 0));
        }
    }

    private boolean playing(String stream) {
        // True only if the newest player has reached STARTED and its source is exactly this
        // stream.
        return media[0] != null && media[0].getState() == ShadowMediaPlayer.State.STARTED
                && media[0].getSourceUri().toString().equals(stream);
    }

    @Test
    public void builtInPlayerPlaysKeepsPositionOnQualityChangeSeeksAndGoesToNextEpisode() {
        Intent intent = play(openEpisodes(TITLE), TITLE, 3, 1, true);
        register(EP2_360, EP2_720, EP3_720, "http://cdn.service.example/video/1/3/360.mp4");
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        VideoPlayer activity = controller.get();
        ru.elrelix.app.player.VideoPlayer player = (ru.elrelix.app.player.VideoPlayer) activity.findViewById(R.id.player);
        // video_quality "0" (unset): the last name in sorted order
        TestSupport.idleUntil(() -> playing(EP2_720));
        assertEquals("Стальной алхимик: Братство - 2 серия AniDUB", text(player, R.id.bottomLabel));

        // 30 s of playback first, so that rewinding 15 s twice still stays above zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        int position = player.getCurrentPosition();
        // From position p: forward gives p+15 s and two rewinds give p−15 s. For p = 30 s the
        // position ends at 15 s. The 100 ms tolerance absorbs looper time.
        click(activity.findViewById(R.id.btnForward));
        assertEquals(position + 15000, player.getCurrentPosition(), 100);
        click(activity.findViewById(R.id.btnRewind));
        click(activity.findViewById(R.id.btnRewind));
        assertEquals(position - 15000, player.getCurrentPosition(), 100);

        position = player.getCurrentPosition();
        ((Spinner) activity.findViewById(R.id.quality)).setSelection(0);
        TestSupport.idleUntil(() -> playing(EP2_360));
        assertEquals(position, player.getCurrentPosition(), 1000);

        click(activity.findViewById(R.id.btnNext));
        // Episode 3's stream is again chosen by the quality preference, not by the 360 just
        // picked: preference "0" takes the last name, 720.
        TestSupport.idleUntil(() -> playing(EP3_720));
        assertEquals("Спешл: Слепой алхимик", text(player, R.id.bottomLabel));
        assertTrue(player.getCurrentPosition() < 1000);
        // Moving to the next episode also records episode 3 of title 1 as viewed.
        assertTrue(new DBHelper(activity).getLastviewFromDB(new DBHelper(activity).getWritableDatabase(), 1, 3));

        click(activity.findViewById(R.id.btnNext));
        // There is no episode after the third, so a toast appears and playback stays on episode 3.
        assertEquals("Нет данных для показа", ShadowToast.getTextOfLatestToast());
        assertTrue(playing(EP3_720));

        controller.pause();
        // Pausing the activity pauses the player as well.
        assertEquals(ShadowMediaPlayer.State.PAUSED, media[0].getState());
    }

    @Test
    public void qualityPrefOtherThanZeroTakesFirstNameAndASingleEpisodeHasNoNeighbours() {
        TestSupport.prefs().edit().putString("video_quality", "1").commit();
        EpisodeModel episode = new EpisodeModel();
        episode.setId(TITLE);
        episode.setNumber("2");
        ArrayList<EpisodeModel> list = new ArrayList<>();
        list.add(episode);
        HashMap<String, String> quality = new HashMap<>();
        quality.put("720", EP2_720);
        quality.put("360", EP2_360);
        register(EP2_360, EP2_720);
        // A one-item list at index 0, so neither a previous nor a next episode exists. With
        // preference "1", the first sorted name, "360", plays.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class).putExtra("quality", quality)
                .putExtra("fromEpisodesList", true).putExtra("listData", list).putExtra("episode", 0).putExtra("aid", TITLE);
        VideoPlayer activity = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        TestSupport.idleUntil(() -> playing(EP2_360));
        click(activity.findViewById(R.id.btnPrevious));
        assertEquals("Нет данных для показа", ShadowToast.getTextOfLatestToast());
        // Reset so the second assertion proves a fresh toast from btnNext, not the one left by
        // btnPrevious.
        ShadowToast.reset();
        click(activity.findViewById(R.id.btnNext));
        assertEquals("Нет данных для показа", ShadowToast.getTextOfLatestToast());
        assertTrue(playing(EP2_360));
    }

    @Test
    public void nextEpisodeWithFewerQualitiesTakesTheLastOfItsOwnNames() {
        HashMap<String, String> quality = new HashMap<>();
        quality.put("720", EP2_720);
        quality.put("360", EP2_360);
        register(EP2_360, EP2_720, EP3_720);
        VideoPlayer activity = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class).putExtra("quality", quality)).setup().get();
        TestSupport.idleUntil(() -> playing(EP2_720));
        TreeMap<String, String> next = new TreeMap<>();
        next.put("720", EP3_720);
        // The next map has only "720", so the last of its own names is 720, even though the
        // current map also had 360.
        activity.episodeChange(next, "3", null, TITLE, null);
        TestSupport.idleUntil(() -> playing(EP3_720));
    }

    private View openTorrentFiles(int hits, int hit) {
        // Searches the tracker with the full title, waits until the grid shows the expected number
        // of hits, taps one, and returns the files dialog's view. It also stores the Torrents
        // activity in activity.
        Torrents torrents = Robolectric.buildActivity(Torrents.class, new Intent().putExtra("title", "Стальной алхимик: Братство / Fullmetal Alchemist: Brotherhood [64 из 64]")).setup().get();
        RecyclerView grid = (RecyclerView) torrents.findViewById(R.id.recycler_view);
        TestSupport.idleUntil(() -> grid.getChildCount() == hits);
        grid.getChildAt(hit).performClick();
        TestSupport.idleUntil(() -> torrents.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        activity = torrents;
        return ((DialogFragment) torrents.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    private Activity activity;

    private AlertDialog download(ListView files, int row) {
        // Passes the real row view, as a user tap would, and then waits for the result dialog.
        files.performItemClick(files.getAdapter().getView(row, null, files), row, row);
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void trackerSearchListsFilesAndDownloadsOneToOpen() throws Exception {
        ListView files = listOf(openTorrentFiles(2, 0), R.id.custom_list, 2);
        assertEquals("Стальной алхимик: Братство - ТВ [BDRip 720p]", text(((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0), R.id.ruTitle));
        View first = files.getAdapter().getView(0, null, files), second = files.getAdapter().getView(1, null, files);
        assertEquals("Fullmetal Alchemist Brotherhood TV 01-64 [BDRip 720p].torrent", text(first, R.id.ruTitle));
        assertEquals("32.5 GB", text(first, R.id.size));
        assertEquals("15", text(first, R.id.seed));
        assertEquals("3", text(first, R.id.leech));
        assertEquals("240", text(first, R.id.download));
        assertEquals("1-64", text(first, R.id.episodes));
        assertEquals(View.GONE, second.findViewById(R.id.episodesLayout).getVisibility());

        AlertDialog saved = download(files, 0);
        // The folder comes from dir_torrent, which this test never sets itself.
        File file = new File(TestSupport.prefs().getString("dir_torrent", null), "Fullmetal Alchemist Brotherhood TV 01-64 [BDRip 720p].torrent");
        assertTrue(shadowOf(saved).getMessage().toString().contains(file.getPath()));
        // A bencoded torrent begins with "d8:announce", so this checks that the contents were
        // written, not just that an empty file was created.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("d8:announce"));
        click(saved.getButton(DialogInterface.BUTTON_POSITIVE));
        // The positive button opens the saved file as application/x-bittorrent.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/x-bittorrent", open.getType());
        assertEquals(file.getPath(), open.getData().getPath());
    }

    // the user's own torrent folder: the file is saved there, and "open" opens that file
    @Test
    public void downloadIntoTheUsersFolderOpensThatFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Торренты");
        dir.mkdirs();
        // A folder under external storage is set as dir_torrent before the search runs.
        TestSupport.prefs().edit().putString("dir_torrent", dir.getPath()).commit();
        ListView files = listOf(openTorrentFiles(2, 0), R.id.custom_list, 2);
        click(download(files, 0).getButton(DialogInterface.BUTTON_POSITIVE));
        File file = new File(dir, text(files.getAdapter().getView(0, null, files), R.id.ruTitle));
        assertTrue(file.exists());
        assertEquals(file.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
    }

    // a second tap while the first download runs: each file keeps its own name
    @Test
    public void twoDownloadsAtOnceKeepTheirNames() {
        ListView files = listOf(openTorrentFiles(2, 0), R.id.custom_list, 2);
        File dir = new File(TestSupport.prefs().getString("dir_torrent", null));
        File first = new File(dir, text(files.getAdapter().getView(0, null, files), R.id.ruTitle));
        File second = new File(dir, text(files.getAdapter().getView(1, null, files), R.id.ruTitle));
        // Two taps with no wait in between. Both files must end up in the folder, each under its
        // own name.
        files.performItemClick(null, 0, 0);
        files.performItemClick(null, 1, 1);
        TestSupport.idleUntil(() -> first.exists() && second.exists());
    }

    @Test
    public void downloadNamedOutsideTheTorrentFolderIsRefused() {
        // Replaces the torrents reply with a single file whose name contains a parent-directory
        // step.
        StubServer.put("torrents", "[{\"id\": 50, \"news\": 1, \"title\": \"Релиз\", \"files\": [{\"id\": 501, "
                + "\"name\": \"../escape.torrent\", \"seed\": 1, \"leech\": 0, \"dl\": 1, \"ep\": null, \"size\": \"1 MB\"}]}]");
        ListView files = listOf(openTorrentFiles(1, 0), R.id.custom_list, 1);
        AlertDialog refused = download(files, 0);
        assertEquals(activity.getString(R.string.error_torrent), shadowOf(refused).getMessage().toString());
        // The download is refused with error_torrent, and no escape.torrent appears at the
        // external storage root.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escape.torrent").exists());
    }

    @Test
    public void trackerSearchWithoutHitsSaysNotFound() {
        Torrents torrents = Robolectric.buildActivity(Torrents.class, new Intent().putExtra("title", "Нет такого")).setup().get();
        View notFound = torrents.findViewById(R.id.not_found);
        TestSupport.idleUntil(() -> notFound.getVisibility() == View.VISIBLE);
        String shown = text(torrents.getWindow().getDecorView(), R.id.tvNotFound);
        // The not-found text is one entry of not_found_array, so any entry is accepted.
        assertTrue(java.util.Arrays.asList(torrents.getResources().getStringArray(R.array.not_found_array)).contains(shown));
    }
}
