/*
 * Shows a dialog listing torrent links for the item named by the "id" argument, and saves a tapped
 * torrent file into a storage folder. onCreateView resolves that folder from shared preferences,
 * storing a default the first time. It then starts AsyncHttpTask, which fetches the JSON list and
 * fills episodesList through parseResult, and wires item taps to a Download task. Download streams
 * the file into the folder, refusing any name whose canonical path falls outside it (checked by
 * isInsideDir). It then offers to open the saved file in another app. Both tasks report back on
 * the UI thread through onPostExecute.
 */
package ru.elrelix.app.ui.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.adapter.TLinksAdapter;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.model.TLinksItem;

public class TorrentsDialog extends DialogFragment{

    private View view;
    private ProgressBar progressBar;
    /**
     * Filled by parseResult on the worker thread and handed to the adapter only when the fetch
     * reports 1; stays null if nothing was parsed.
     */
    private ArrayList<TLinksItem> episodesList =null;
    private ListView lv;
    private FrameLayout lastViewedFrame;
    private Integer episodeLength;
    /**
     * The link and file name of the most recently tapped row, overwritten on every tap.
     */
    private String url, name;
    private SharedPreferences.Editor spEditor;
    /**
     * Absolute folder that every download is written into and checked against; also shown in the
     * success message and used to open the saved file.
     */
    private String prefDirTorrent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Crash reporting is started once per process, before any other work in this dialog can
        // fail.
        if(!Fabric.isInitialized()) Fabric.with(getActivity(), new Crashlytics());

        // The fragment must be created with an arguments bundle carrying "id"; that id selects
        // which link list the API returns.
        String id = getArguments().getString("id");
        View view = inflater.inflate(R.layout.torrent_dialog, null);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Drops the dialog's own title so the layout's toolbar acts as the header; window features
        // must be requested before content is set, which still holds during onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        lv = (ListView) view.findViewById(R.id.custom_list);

        SharedPreferences prefs = getActivity().getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);

        spEditor = prefs.edit();
        prefDirTorrent = prefs.getString("dir_torrent", null);
        // First run only: the default folder sits under the external storage root and is saved so
        // later opens reuse it.
        if(prefDirTorrent == null){
            prefDirTorrent = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"Elrelix Torrent";
            spEditor.putString("dir_torrent", prefDirTorrent);
            spEditor.apply();
        }
        new AsyncHttpTask().execute(API.getTLinks(id));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TLinksItem item = (TLinksItem) lv.getItemAtPosition(position);
                url = item.getUrl();
                name = item.getName();
                // The thread pool executor lets several downloads run at once instead of queueing
                // behind the list fetch and each other on the default serial executor.
                new Download().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getUrl());
            }
        });
        return view;
    }

    /**
     * Returns 1 only when the server answered 200 and the body was read; any other status or any
     * exception yields 0.
     */
    private class AsyncHttpTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            lv.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            Log.i("INFO", "onPreExecute");
        }

        @Override
        protected Integer doInBackground(String... params) {

            // Starts at 0 so an exception thrown anywhere below still reports failure.
            Integer result = 0;

            try {
                URL url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                urlConnection.setRequestMethod("GET");

                int statusCode = urlConnection.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    // Lines are appended without separators, which is harmless for the JSON body
                    // parsed next.
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        response.append(line);
                    }

                    // parseResult catches JSON errors itself, so 1 here means the body arrived,
                    // while episodesList may hold only the rows parsed before an error.
                    parseResult(response.toString());
                    result = 1;
                    Log.i("URL", response.toString());
                } else {
                    result = 0;
                }
            } catch (Exception e) {
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
            }
            return result;
        }


        @Override
        protected void onPostExecute(Integer result) {
            // The spinner is hidden and the list shown again whatever the outcome; on failure the
            // list just stays empty.
            lv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            try {
                if (result == 1) {
                    TLinksAdapter arrayAdapter = new TLinksAdapter(getActivity(), episodesList);
                    lv.setAdapter(arrayAdapter);
                    Log.i("INFO", "success");
                } else {
                    Log.e("INFO", "Failed to fetch data!");
                }

            } catch (NullPointerException e) {}
        }
    }

    /**
     * Returns 1 once the whole file is written, 0 for a non-200 answer, a folder that can't be
     * created, a name outside the folder or any exception, and null when cancelled mid-copy.
     */
    private class Download extends AsyncTask<String, Void, Integer> {
        private int randomNum;
        private InputStream input;
        private FileOutputStream output;
        private String timeStamp;
        // The file name of the tapped item: a later tap must not rename this download
        private String name = TorrentsDialog.this.name;


        @Override
        protected void onPreExecute() {
            Log.i("INFO", "onPreExecute");
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer result = 0;
            try {
                URL url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // The tracker request carries a session cookie and a referer along with the GET.
                urlConnection.setRequestProperty("Cookie", "dle_user_id=USER_ID; dle_password=PASSWORD_HASH;");
                urlConnection.setRequestProperty("Referer", "http://tracker.example");
                urlConnection.setRequestMethod("GET");

                int statusCode = urlConnection.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    int fileLength = urlConnection.getContentLength();
                    Random rand = new Random();
                    randomNum = rand.nextInt(999);
                    input = urlConnection.getInputStream();

                    // success turns false only if the folder was missing and mkdirs failed; in
                    // that case nothing is written.
                    File folder = new File(prefDirTorrent);
                    boolean success = true;
                    if (!folder.exists()) {
                        success = folder.mkdirs();
                    }
                    // The file name comes from the server's Name field, so it is checked before
                    // anything is written.
                    File target = new File(prefDirTorrent + File.separator + name);
                    // Example: folder /sdcard/T and name "../a.torrent" resolve to
                    // /sdcard/a.torrent, which isInsideDir rejects, so result stays 0 and no file
                    // is created.
                    if (success && isInsideDir(new File(prefDirTorrent), target)) {
                        OutputStream output = new FileOutputStream(target);

                        byte data[] = new byte[4096];
                        long total = 0;
                        int count;
                        // Copies in 4096-byte chunks until read returns -1.
                        while ((count = input.read(data)) != -1) {
                            // Closes both streams and returns null; AsyncTask then calls
                            // onCancelled instead of onPostExecute, so no dialog appears.
                            if (isCancelled()) {
                                input.close();
                                output.close();
                                return null;
                            }
                            total += count;
                            output.write(data, 0, count);
                        }
                        output.close();
                        input.close();
                        result = 1;
                    } else result = 0;
                } else {
                    result = 0;
                }
            } catch (Exception e) {
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
            }
            return result;
        }


        @Override
        protected void onPostExecute(Integer result) {

            try {
                if (result == 1) {
                    // Records the successful save as an analytics event before asking the user
                    // whether to open the file.
                    Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Torrent", "saved"));
                    AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                    ad.setMessage(getString(R.string.saved_torrent) + prefDirTorrent + File.separator + name + "\n\nЖелаете открыть?")
                            .setPositiveButton(R.string.open_torrent, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Hands the saved file to any app that views the bittorrent
                                    // MIME type; with no such app installed, a toast asks the user
                                    // to get a torrent client.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    File file = new File(prefDirTorrent + File.separator + name);
                                    intent.setDataAndType(Uri.fromFile(file), "application/x-bittorrent");
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(getActivity(), R.string.need_torrent_client, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }).setNegativeButton(R.string.cancel_torrent, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    Log.e("INFO", "Failed to fetch data!");
                    // Failure covers both network and file errors; the user gets one alert with a
                    // single button that only closes it.
                    AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                    ad.setMessage(R.string.error_torrent)
                            .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }

            } catch (NullPointerException e) {}
        }
    }

    /**
     * Both paths are made canonical, so ".." and symbolic links are resolved first. The separator
     * is appended so that a sibling folder such as /sdcard/T2 doesn't pass the prefix test for
     * /sdcard/T. The IOException from canonicalisation reaches Download's catch and gives result
     * 0.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Expects an object whose "Responce" array holds entries with Name, Link and an Info object
     * carrying Seed, Leech, Download, Episodes and Size. A missing Info field ends the loop but
     * keeps rows added before it. A missing array makes posts null, and the resulting exception
     * reaches doInBackground's catch, giving 0.
     */
    private void parseResult(String result) {
        try {
            JSONObject response = new JSONObject(result);
            JSONArray posts = response.optJSONArray("Responce");
            episodeLength = posts.length();
            episodesList = new ArrayList<TLinksItem>();


            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.optJSONObject(i);
                JSONObject info = post.getJSONObject("Info");
                String seed = info.getString("Seed");
                String leech = info.getString("Leech");
                String download = info.getString("Download");
                String episodes = info.getString("Episodes");
                String size = info.getString("Size");
                TLinksItem item = new TLinksItem();

                // HTML entities are decoded and underscores become spaces, so "My_Show&amp;Co"
                // becomes "My Show&Co"; this one string is both the row label and the saved file
                // name.
                item.setName(Html.fromHtml(post.optString("Name")).toString().replaceAll("_", " "));
                item.setUrl(post.optString("Link"));
                item.setSeed(seed);
                item.setLeech(leech);
                item.setDownload(download);
                item.setEpisodes(episodes);
                item.setSize(size);
                episodesList.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
