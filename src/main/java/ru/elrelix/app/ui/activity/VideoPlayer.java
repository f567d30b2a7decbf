/*
 * Full-screen activity that hosts a custom video player view and reacts to its callbacks. onCreate
 * reads a map of quality names to URLs from the intent extras. A TreeMap sorts it into two
 * parallel arrays, and the video_quality preference picks the starting index for the player's
 * quality spinner. onQuality swaps the source, and after the first switch it saves the playback
 * position so that onPrepared can seek back to it. When opened from an episode list, onBack and
 * onNext step through listData, record the episode in the database opened in onCreate, and pass it
 * to VideoUrlFormatter. episodeChange rebuilds the quality arrays for a new map.
 */
package ru.elrelix.app.ui.activity;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.elrelix.app.R;
import ru.elrelix.app.adapter.QualitySpinnerAdapter;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.model.EpisodeModel;
import ru.elrelix.app.player.VideoCallback;
import ru.elrelix.app.util.ActivityOnCrash;
import ru.elrelix.app.util.VideoUrlFormatter;

public class VideoPlayer extends AppCompatActivity implements VideoCallback {
    private ru.elrelix.app.player.VideoPlayer player;
    /**
     * Raw map from the "quality" extra. Its keys become the quality names and its values the
     * stream URLs.
     */
    private HashMap quality;
    private int videoQuality;
    /**
     * Stays null until the second onQuality call. onPrepared seeks to it whenever a source
     * finishes preparing.
     */
    private Integer currentPosition;
    /**
     * The first onQuality call does not save a position; every later call saves the current one
     * before the source is replaced.
     */
    private int changeQualityCount = 0;
    private boolean fromEpisodesList;
    /**
     * qualityUrlArray and qualityNamesArray line up by index: the URL at i belongs to the name at
     * i.
     */
    private String[] qualityUrlArray;
    private String[] qualityNamesArray;
    private ArrayList listData;
    private int listDataSize;
    /**
     * Index into listData. It starts at the "episode" extra and is moved by onBack and onNext.
     */
    private int nextEpisode;
    private EpisodeModel episodeItem;
    private String aId;
    private int episode;
    private String title;
    private DBHelper dbHelper;
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityOnCrash.install(this);

        setContentView(R.layout.video_player_activity);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Open DBHelper
        dbHelper = new DBHelper(this);
        // Open Database
        db = dbHelper.getWritableDatabase();

        Bundle bundle = getIntent().getExtras();

        // The "quality" extra is required. Without a bundle, quality stays null and new
        // TreeMap<>(null) below throws NullPointerException.
        if (bundle != null) {
            quality = (HashMap) bundle.getSerializable("quality");
            title = bundle.getString("title");
            fromEpisodesList = bundle.getBoolean("fromEpisodesList");

            if (fromEpisodesList) {
                listData = (ArrayList) bundle.getSerializable("listData");
                // When fromEpisodesList is true, "listData" must be present, because size() is
                // called on it directly.
                listDataSize = listData.size();
                episode = bundle.getInt("episode");
                Log.e("EPISODE", String.valueOf(episode));
                aId = bundle.getString("aid");
                nextEpisode = episode;
            }
        }

        // Sorting by name keeps both arrays in one order. Example: {"720": a, "480": b} gives
        // names ["480", "720"] and URLs [b, a].
        Map<String, String> map = new TreeMap<>(quality);
        Object[] keys = map.keySet().toArray();
        Object[] values = map.values().toArray();

        // Arrays.copyOf with String[].class turns the Object[] into String[]; a value that is not
        // a String would throw ArrayStoreException.
        qualityNamesArray = Arrays.copyOf(keys, keys.length, String[].class);
        qualityUrlArray = Arrays.copyOf(values, values.length, String[].class);

        QualitySpinnerAdapter adapter = new QualitySpinnerAdapter(this, qualityNamesArray);

        player = (ru.elrelix.app.player.VideoPlayer) findViewById(R.id.player);
        player.setCallback(this);

        player.setAutoPlay(true);
        int prefQuality;
        // The preference is stored as a string and defaults to "0". A value that is not numeric
        // throws NumberFormatException.
        prefQuality = Integer.parseInt(getSharedPreferences(ConstHelper.PREFS_NAME, MODE_PRIVATE).getString("video_quality", "0"));
        if (prefQuality == 0) {
            // A preference of 0 selects the last name in sort order; for three qualities that is
            // index 2. Any other value selects index 0.
            videoQuality = qualityNamesArray.length - 1;
        } else {
            videoQuality = 0;
        }
        player.setQuality(adapter, videoQuality);

        player.setAutoFullscreen(true);
        player.setBottomLabelText(title);
    }

    @Override
    public void onPause() {
        super.onPause();
        player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the helper also closes the db it handed out in onCreate.
        dbHelper.close();
    }

    @Override
    public void onPreparing(ru.elrelix.app.player.VideoPlayer player) {
    }

    @Override
    public void onPrepared(ru.elrelix.app.player.VideoPlayer player) {
        if (currentPosition != null) {
            player.seekTo(currentPosition);
        }
    }

    @Override
    public void onBuffering(int percent) {

    }

    @Override
    public void onError(ru.elrelix.app.player.VideoPlayer player, Exception e) {

    }

    @Override
    public void onCompletion(ru.elrelix.app.player.VideoPlayer player) {

    }

    @Override
    public void onRetry(ru.elrelix.app.player.VideoPlayer player, Uri source) {

    }

    @Override
    public void onSubmit(ru.elrelix.app.player.VideoPlayer player, Uri source) {

    }

    @Override
    public void onRewind(ru.elrelix.app.player.VideoPlayer player, Uri source) {
        // Seeks 15000 ms, that is 15 seconds, back; onForward seeks the same distance forward.
        player.seekTo(player.getCurrentPosition() - 15000);
    }

    @Override
    public void onForward(ru.elrelix.app.player.VideoPlayer player, Uri source) {
        player.seekTo(player.getCurrentPosition() + 15000);
    }

    @Override
    public void onQuality(ru.elrelix.app.player.VideoPlayer vplayer, int position, Uri source) {
        if (changeQualityCount > 0) {
            currentPosition = player.getCurrentPosition();
        }
        // The player is reset before the new URL is given to it. position is the index chosen in
        // the adapter built from qualityNamesArray, so it selects the matching entry in
        // qualityUrlArray.
        player.reset();
        player.setSource(Uri.parse(qualityUrlArray[position]));
        changeQualityCount++;
    }

    @Override
    public void onBack(ru.elrelix.app.player.VideoPlayer player, Uri source) {
        // The check keeps nextEpisode at 0 or above after the decrement. Outside episode mode
        // nextEpisode and listDataSize are both 0, so onBack and onNext both show the toast.
        if (nextEpisode >= 1) {
            nextEpisode--;
            episodeItem = (EpisodeModel) listData.get(nextEpisode);
            Log.e("nextEpisode", episodeItem.getUrl());
            player.seekTo(0);
            player.stop();
            player.setControlsEnabled(false);
            // The episode's id and number strings must be numeric, or Integer.parseInt throws
            // before any playback starts.
            dbHelper.insertLastview(db, Integer.parseInt(episodeItem.getId()), Integer.parseInt(episodeItem.getNumber()));
            new VideoUrlFormatter(VideoPlayer.this, aId, episodeItem.getTitle(), episodeItem.getUrl());
        } else {
            Toast.makeText(getApplicationContext(), "Нет данных для показа", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onNext(ru.elrelix.app.player.VideoPlayer player, Uri source) {
        // The check stops at the last index. Example: with 5 episodes at index 4, 4 < 4 is false
        // and the toast is shown.
        if (nextEpisode < listDataSize - 1) {
            nextEpisode++;
            episodeItem = (EpisodeModel) listData.get(nextEpisode);
            Log.e("nextEpisode", episodeItem.getUrl());
            player.seekTo(0);
            player.stop();
            player.setControlsEnabled(false);
            dbHelper.insertLastview(db, Integer.parseInt(episodeItem.getId()), Integer.parseInt(episodeItem.getNumber()));
            new VideoUrlFormatter(VideoPlayer.this, aId, episodeItem.getTitle(), episodeItem.getUrl());
        } else {
            Toast.makeText(getApplicationContext(), "Нет данных для показа", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStarted(ru.elrelix.app.player.VideoPlayer player) {

    }

    @Override
    public void onPaused(ru.elrelix.app.player.VideoPlayer player) {

    }

    /**
     * Swaps in a new quality map and picks from its sorted names by the same video_quality
     * preference as onCreate.
     */
    public void episodeChange(TreeMap quality, String title, ArrayList<EpisodeModel> data, String aId, Integer episode) {
        Map<String, String> map = new TreeMap<>(quality);
        Object[] keys = map.keySet().toArray();
        Object[] values = map.values().toArray();

        qualityNamesArray = Arrays.copyOf(keys, keys.length, String[].class);
        qualityUrlArray = Arrays.copyOf(values, values.length, String[].class);

        QualitySpinnerAdapter adapter = new QualitySpinnerAdapter(this, qualityNamesArray);

        videoQuality = Integer.parseInt(getSharedPreferences(ConstHelper.PREFS_NAME, MODE_PRIVATE).getString("video_quality", "0")) == 0 ? qualityNamesArray.length - 1 : 0;
        player.setQuality(adapter, videoQuality);

        player.setAutoFullscreen(true);

        player.setBottomLabelText(title);
    }
}
