/*
 * Runs a tracker search for the title passed in the "title" intent extra and shows the results in
 * a grid, or a random "not found" message when there are none. onCreate builds the views and
 * starts one AsyncHttpTask with the UTF-8 URL-encoded title. The task's onPreExecute shows the
 * progress bar on the UI thread. doInBackground fetches and parses the JSON off the UI thread,
 * adding TorrentItems to feedItemList, the list given to the adapter. onPostExecute then fades
 * views in or out, deciding from that list's size alone.
 */
package ru.elrelix.app.ui.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.adapter.TorrentsAdapter;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.model.TorrentItem;
import ru.elrelix.app.util.ActivityOnCrash;
import ru.elrelix.app.util.AutofitRecyclerView;
import ru.elrelix.app.view.MediumTextView;

public class Torrents extends ActionBarActivity {
    private static final String TAG = "RecyclerView";
    private View acLine;

    /**
     * Written by doInBackground and parseResult: 1 after a fetch, 0 after a NullPointerException
     * or an empty "Responce" array. It becomes the task result, but onPostExecute does not read
     * it.
     */
    private int asyncResult;
    /**
     * onPostExecute resets a value of 1 or 2 to 0; nothing shown here sets it otherwise, so it
     * stays 0.
     */
    private int getLoader = 0;

    private RelativeLayout mErrorView;
    private AutofitRecyclerView mRecyclerView;
    private ProgressBar progressBar;

    private Animation pbFadeOut;
    private Animation pbFadeIn;
    private Animation rvFadeOut;
    private Animation rvFadeIn;
    private Animation evFadeIn;

    /**
     * Handed to the adapter in onCreate. parseResult appends to it in the background, and
     * updateList notifies the adapter once onPostExecute finds it non-empty.
     */
    private List<TorrentItem> feedItemList = new ArrayList<>();

    private TorrentsAdapter adapter;
    private String aTitle;
    private MediumTextView toolbarTitle;
    /**
     * When 1, onPostExecute fades the list in and clears this to 0 when the fade ends; otherwise
     * the list is just made visible. It starts at 0.
     */
    private int rvFirstLoad;

    private TextView tvNotFound;
    private String[] arrayNotFound;
    /**
     * Static, so every instance of this activity shares one generator for picking the not-found
     * message.
     */
    private static final Random rgenerator = new Random();
    private String query;
    private InputMethodManager imm;
    private int page = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityOnCrash.install(this);

        // The theme has to be applied before setContentView, because views inflated afterwards
        // keep the theme that was active when they were inflated.
        ThemeHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_torrents);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        toolbarTitle = (MediumTextView) actionBarToolbar.findViewById(R.id.toolbar_title);
        // This second call replaces the toolbar set above, so the getSupportActionBar calls below
        // all configure activity_main_toolbar.
        setSupportActionBar(actionBarToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        // The SRC_ATOP filter tints the back arrow's opaque pixels white and keeps its
        // transparency.
        upArrow.setColorFilter(getResources().getColor(R.color.md_white_1000), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        toolbarTitle.setText("Поиск по трекеру");

        acLine = findViewById(R.id.gradientShadow);

        // The gradient shadow view is hidden on API 21 and newer and stays visible on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            acLine.setVisibility(View.GONE);
        }

        // Each view gets its own Animation instance. A single shared instance would keep only the
        // last listener set on it, so one view's end callback would replace another's.
        pbFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_300);
        pbFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);

        rvFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_300);
        rvFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);

        evFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mErrorView = (RelativeLayout) findViewById(R.id.not_found);
        tvNotFound = (TextView) findViewById(R.id.tvNotFound);
        arrayNotFound = getResources().getStringArray(R.array.not_found_array);
        mRecyclerView = (AutofitRecyclerView) findViewById(R.id.recycler_view);

        adapter = new TorrentsAdapter(Torrents.this, feedItemList);
        mRecyclerView.setAdapter(adapter);

        // getIntent().getExtras() must be non-null and contain "title". URLEncoder turns spaces
        // into '+', so "One Piece" becomes "One+Piece" before it goes into API.getTorrent.
        aTitle = getIntent().getExtras().getString("title");
        try {
            new AsyncHttpTask().execute(API.getTorrent(URLEncoder.encode(aTitle, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; if it did, no task would start and the progress bar would never appear.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow finishes this activity and returns to whatever started
                // it. Every other item goes to the superclass.
                finish();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    public class AsyncHttpTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // nextInt(length) gives an index from 0 to length-1. The message is set now but only
            // becomes visible if the error view fades in later.
            tvNotFound.setText(arrayNotFound[rgenerator.nextInt(arrayNotFound.length)]);
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                Log.e("URL", params[0]);
                // Element 1 of the array that Helper.JSONParse returns is used as the response
                // text.
                String stringResult = Helper.JSONParse(true, params[0], "GET", null)[1];

                // Set to 1 before parsing so parseResult can lower it to 0 when the array is
                // empty.
                asyncResult = 1;
                parseResult(stringResult);
            } catch (NullPointerException e) {
                asyncResult = 0;
            }
            return asyncResult;
        }

        /**
         * Called only from onPostExecute, so the adapter is notified on the UI thread after the
         * background appends have finished.
         */
        public void updateList() {
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (getLoader == 1 || (getLoader == 2)) {
                getLoader = 0;
            }

            if (rvFirstLoad == 1) {
                mRecyclerView.startAnimation(rvFadeIn);
                rvFadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rvFirstLoad = 0;
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            progressBar.startAnimation(pbFadeOut);
            // The bar is set to GONE only in onAnimationEnd, so it stays visible while it fades.
            pbFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // The choice depends only on the list. Example: a response with three posts shows the
            // list and hides the error view, while a failed fetch leaves the list empty and fades
            // the error view in.
            if (feedItemList.size() > 0) {
                mErrorView.setVisibility(View.GONE);
                updateList();
            } else {
                mErrorView.startAnimation(evFadeIn);
                evFadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mErrorView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The list fades out and becomes GONE when the fade ends, so the not-found view is
                // left in its place.
                mRecyclerView.startAnimation(rvFadeOut);
                rvFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRecyclerView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                Log.e(TAG, "Failed to fetch data!");
            }
        }

        /**
         * Runs on the background thread. It only appends to feedItemList, and onPostExecute reads
         * the list afterwards.
         */
        private void parseResult(String result) {
            try {
                JSONObject response = new JSONObject(result);
                JSONArray posts = response.optJSONArray("Responce");
                String status = response.optString("Status");

                if (feedItemList == null) {
                    feedItemList = new ArrayList<TorrentItem>();
                }

                // An empty array also leaves the list empty, so onPostExecute shows the not-found
                // view.
                if (posts.length() == 0) {
                    asyncResult = 0;
                }

                // Status "666" with a non-empty response means no items are taken
                if (status.equals("666") && !result.equals("")) {
                } else {
                    for (int i = 0; i < posts.length(); i++) {
                        JSONObject post = posts.optJSONObject(i);
                        TorrentItem item = new TorrentItem();
                        // optString returns "" for a missing key, so an item built from a partial
                        // post has empty fields instead of nulls.
                        item.setId(post.optString("Id"));
                        item.setTitle(post.optString("Title"));
                        item.setThumbnail(post.optString("Image"));
                        // Overwrites the raw title set above. Escaped quotes and "&ndash;" are
                        // replaced first because unescapeHtml3 only knows HTML 3.2 entities, which
                        // lack &ndash;. Example: A \"B\" &ndash; C &amp; D becomes A "B" - C & D.
                        item.setTitle(StringEscapeUtils.unescapeHtml3(post.optString("Title").replaceAll("\\\\\"", "\"").replaceAll("\\\\'", "'").replaceAll("&ndash;", "-")));
                        feedItemList.add(item);
                    }
                }
            } catch (JSONException e) {
                // For malformed JSON the stack trace is printed and nothing is added, which leads
                // onPostExecute to show the not-found view.
                e.printStackTrace();
            }
        }
    }
}
