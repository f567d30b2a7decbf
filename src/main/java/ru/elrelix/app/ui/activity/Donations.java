/*
 * Shows a donations list fetched from the server. onCreate sets up the theme, crash reporting, a
 * tinted toolbar and a RecyclerView whose adapter is bound to feedItemList, then starts
 * AsyncDonations with the API.getDonations() URL. The task hides the list behind a progress bar
 * and parses the JSON in the background into the list the adapter already holds. On success it
 * swaps the progress bar for the list and notifies the adapter; on failure it only logs, so the
 * progress bar stays up.
 */
package ru.elrelix.app.ui.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.adapter.DonationsAdapter;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.model.DonationsItem;
import ru.elrelix.app.view.MediumTextView;

public class Donations extends ActionBarActivity {

    private View acLine;
    private Toolbar toolbar;
    private MediumTextView toolbarTitle;
    private LinearLayoutManager mLayoutManager;
    private ProgressBar progressBar;

    private List<DonationsItem> feedItemList = new ArrayList<>();
    private DonationsAdapter mAdapter;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.onActivityCreateSetTheme(this);

        setContentView(R.layout.activity_donations);

        // Crashlytics is set up through Fabric only when Fabric is not yet initialized, so opening
        // this screen again does not initialize it a second time.
        if (!Fabric.isInitialized())
            Fabric.with(this, new Crashlytics());

        acLine = findViewById(R.id.gradientShadow);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) acLine.setVisibility(View.GONE);

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putCustomAttribute("Donations", "open"));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (MediumTextView) toolbar.findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        // SRC_ATOP keeps the arrow's shape but paints it in the current theme's accent color.
        upArrow.setColorFilter(getResources().getColor(ThemeHelper.getAccentColor(this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        toolbarTitle.setText("Поддержать проект");

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleview);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter keeps this list reference and the task appends into the same object, so
        // replacing feedItemList afterwards would leave the adapter showing the old list.
        mAdapter = new DonationsAdapter(this, feedItemList);
        mRecyclerView.setAdapter(mAdapter);

        new Donations.AsyncDonations().execute(API.getDonations());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private class AsyncDonations extends AsyncTask<String, Void, Integer> {

        /**
         * The item being built in parseDonations; each loop pass assigns a fresh object before
         * adding it, so no two list entries share an instance.
         */
        private DonationsItem item;

        @Override
        protected void onPreExecute() {
            mRecyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            Log.i("INFO", "onPreExecute");
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The result is 1 as soon as the request returns, even if parsing then fails, because
            // a JSONException is caught inside parseDonations and the list simply stays empty. A
            // NullPointerException, such as from a null response or a missing "Responce" array,
            // turns the result back to 0.
            Integer result = 0;
            try {
                String[] response = Helper.JSONParse(true, params[0], "GET", null);
                result = 1;
                parseDonations(response[1]);
                Log.e("Response", response[1]);
            } catch (NullPointerException e) {
                result = 0;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 1) {

                progressBar.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);

                // Runs on the main thread after the background parse has filled feedItemList, so
                // the adapter is told about all new rows at once.
                mAdapter.notifyDataSetChanged();
                Log.i("INFO", "success");
            } else {
                Log.e("INFO", "Failed to fetch data!");
            }
        }

        void parseDonations(String result) {
            try {
                JSONObject response = new JSONObject(result);
                // The key is "Responce" as spelled. optJSONArray returns null when it is absent,
                // and posts.length() then throws a NullPointerException that doInBackground maps
                // to 0.
                JSONArray posts = response.optJSONArray("Responce");

                if (feedItemList == null) {
                    feedItemList = new ArrayList<>();
                }

                item = new DonationsItem();

                for (int i = 0; i < posts.length(); i++) {

                    item = new DonationsItem();

                    // The top-level text, qiwi, card, wm and ym values are copied onto every item,
                    // while name, link and amount come from each array entry. An array of three
                    // entries gives three items that share the same text and payment fields.
                    item.setText(response.optString("text"));
                    item.setQiwi(response.optString("qiwi"));
                    item.setCard(response.optString("card"));
                    item.setWm(response.optString("wm"));
                    item.setYm(response.optString("ym"));

                    JSONObject post = posts.optJSONObject(i);

                    item.setName(post.optString("name"));
                    item.setLink(post.optString("link"));
                    item.setAmount(post.optString("amount"));

                    feedItemList.add(item);
                }

            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, so a body that is not a JSON
                // object ends here before any item is added.
                e.printStackTrace();
            }
        }
    }
}
