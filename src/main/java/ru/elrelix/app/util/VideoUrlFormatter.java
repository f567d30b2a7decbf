package ru.elrelix.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.model.EpisodeModel;
import ru.elrelix.app.ui.activity.VideoPlayer;

/**
 * Resolves an episode link into quality name → stream URL through the video.* methods: vk.com
 * links through video.getVk, moonwalk links through video.getMoonwalk, any other link (the Elrelix
 * source) through video.getAdcnd with the link's last path segment as id.
 */
public class VideoUrlFormatter {

    /**
     * From the episode list, on a worker thread: resolves the link, hides the row's progress and
     * the overlay, then starts the player named by the video_player pref (0 the built-in one, else
     * another app) for result 2 from the list's activity.
     */
    public VideoUrlFormatter(final Context context, final String aId, final String title, String url,
                             final String number, final ProgressBar progressBar, final FrameLayout hideLayout,
                             final ArrayList<EpisodeModel> listData) {
        final TreeMap<String, String> quality = getQuality(url);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                hideLayout.setVisibility(View.GONE);
                if (quality.isEmpty()) {
                    Toast.makeText(context, "Не удалось получить ссылку на видео", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent;
                if (context.getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE).getString("video_player", "0").equals("0")) {
                    intent = new Intent(context, VideoPlayer.class);
                    intent.putExtra("quality", new HashMap<>(quality));
                    intent.putExtra("title", title);
                    intent.putExtra("fromEpisodesList", true);
                    intent.putExtra("listData", listData);
                    // The player steps through listData by index; numbers are 1-based.
                    intent.putExtra("episode", Integer.parseInt(number) - 1);
                    intent.putExtra("aid", aId);
                } else {
                    // Same choice as the built-in player: video_quality "0" is the last name.
                    String name = context.getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE).getString("video_quality", "0").equals("0")
                            ? quality.lastKey() : quality.firstKey();
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(quality.get(name)), "video/*");
                }
                try {
                    ((Activity) context).startActivityForResult(intent, 2);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "Нет приложения для просмотра видео", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * From the player's previous/next controls, on the UI thread: resolves the link in the
     * background and hands the new qualities to VideoPlayer.episodeChange.
     */
    public VideoUrlFormatter(final Context context, final String aId, final String title, final String url) {
        new AsyncTask<Void, Void, TreeMap<String, String>>() {
            @Override
            protected TreeMap<String, String> doInBackground(Void... params) {
                return getQuality(url);
            }

            @Override
            protected void onPostExecute(TreeMap<String, String> quality) {
                if (quality.isEmpty()) {
                    Toast.makeText(context, "Не удалось получить ссылку на видео", Toast.LENGTH_SHORT).show();
                } else {
                    ((VideoPlayer) context).episodeChange(quality, title, null, aId, null);
                }
            }
        }.execute();
    }

    private static TreeMap<String, String> getQuality(String url) {
        TreeMap<String, String> quality = new TreeMap<>();
        try {
            String request;
            if (url.contains("vk.com")) {
                request = API.getVKVideo() + "url=" + URLEncoder.encode(url, "UTF-8");
            } else if (url.contains("moonwalk")) {
                request = API.getMWVideo() + "url=" + URLEncoder.encode(url, "UTF-8");
            } else {
                request = API.getADCDNVideo(Uri.parse(url).getLastPathSegment());
            }
            JSONObject response = new JSONObject(Helper.JSONParse(true, request, "GET", null)[1]);
            if (!response.getBoolean("Error")) {
                JSONObject data = response.getJSONObject("Response").getJSONObject("Data");
                Iterator<String> names = data.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    quality.put(name, data.getString(name));
                }
            }
        } catch (Exception e) {
            Log.e("VideoUrlFormatter", "=> " + e);
        }
        return quality;
    }
}
