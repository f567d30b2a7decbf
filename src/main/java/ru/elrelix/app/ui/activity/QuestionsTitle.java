/*
 * Shows the question list for one item whose id and title arrive as intent extras, and lets the
 * user post a new question to it. Pages of JSON come from API.getTitleQuestions through
 * AsyncHttpTask, which parseResult turns into QuestionItem objects in feedItemList. The shared
 * getLoader, page and asyncResult fields tie the first load, pull-to-refresh and load-more
 * together: getLoader decides clearing and spinners, page is the next page to ask for, and
 * asyncResult gates further paging. A question returned through onActivityResult is posted by
 * askService, and a successful post triggers a refresh from page 1.
 */
package ru.elrelix.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.adapter.QuestionTitleAdapter;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.QuestionItem;
import ru.elrelix.app.util.RecyclerViewDisabler;
import ru.elrelix.app.view.MediumTextView;

public class QuestionsTitle extends ActionBarActivity {

    RelativeLayout empty;
    TextView toolbarAnime;
    MediumTextView toolbarTitle;
    RecyclerView mRecyclerView;
    private View acLine;
    private ProgressBar progressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private int rvFirstLoad;
    private RecyclerView.OnItemTouchListener disabler = new RecyclerViewDisabler();
    private RecyclerView.LayoutManager mLayoutManager;

    private String dbLoginId;
    private String dbPassword;

    private String id, title;

    /**
     * Load mode: 0 for the first load (centre progress bar), 1 for a refresh from page 1, 2 for
     * appending the next page; onPostExecute puts it back to 0 after modes 1 and 2.
     */
    private int getLoader = 0;

    private List<QuestionItem> feedItemList = new ArrayList<>();
    private QuestionTitleAdapter mAdapter;

    /**
     * Next page for load-more; page 1 is always fetched by the first load and by refreshes, so
     * paging starts at 2.
     */
    private int page = 2;
    /**
     * 1 after a fetch that returned a non-empty page, 0 after a failed, empty or unparsable one;
     * load-more only fetches while it is 1.
     */
    private int asyncResult;

    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.onActivityCreateSetTheme(this);

        setContentView(R.layout.activity_title_questions);

        if (!Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putCustomAttribute("Questions", "all title questions"));

        sp = getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        // Empty strings are used when nothing is stored; both values later go into the Cookie
        // header of askService.
        dbLoginId = sp.getString("acc_user", "");
        dbPassword = sp.getString("acc_password", "");

        acLine = findViewById(R.id.gradientShadow);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            acLine.setVisibility(View.GONE);
        }

        // The starting intent must carry extras, or getExtras() returns null and this line throws;
        // id is used in every request and as each item's attach id.
        id = getIntent().getExtras().getString("id");
        title = getIntent().getExtras().getString("title");

        Toolbar mToolBarNavigationDrawer = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBarNavigationDrawer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        toolbarTitle = (MediumTextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarAnime = (TextView) toolbar.findViewById(R.id.toolbar_anime);

        // The second setSupportActionBar call replaces the first, so the custom toolbar with the
        // title views is the action bar.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        // SRC_ATOP tints only the arrow's opaque pixels, keeping its shape.
        upArrow.setColorFilter(getResources().getColor(R.color.adRed), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        toolbarTitle.setText("Вопросы");
        toolbarAnime.setText(title);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.adRed);

        empty = (RelativeLayout) findViewById(R.id.no_connect);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleview);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new QuestionTitleAdapter(QuestionsTitle.this, feedItemList, mRecyclerView, title, id, true);
        mRecyclerView.setAdapter(mAdapter);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getLoader = 1; // Load data from server
                page = 2;

                // Touches on the list are blocked until onPostExecute removes the disabler, so
                // rows are not tapped while their data is about to be cleared.
                mRecyclerView.addOnItemTouchListener(disabler);

                new AsyncHttpTask().execute(API.getTitleQuestions(id, 1));
            }
        });

        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getLoader = 2;

                // Example: page 3 comes back as an empty array, asyncResult becomes 0, and
                // scrolling to the end sends no more requests until a refresh succeeds.
                if (asyncResult == 1) {
                    // page++ sends the current value and then advances it, so the first load-more
                    // asks for page 2 and the next for page 3.
                    new AsyncHttpTask().execute(API.getTitleQuestions(id, page++));
                }
            }
        });

        new AsyncHttpTask().execute(API.getTitleQuestions(id, 1));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            switch (requestCode) {
                case 1:
                    Log.e("title", "=> " + data.getStringExtra("title"));
                    Log.e("myquestion", "=> " + data.getStringExtra("question"));
                    Log.e("news_id", "=> " + data.getStringExtra("anime"));

                    // The body is built from the returned extras, each percent-encoded, plus a
                    // fixed quest=1; with no data the result is ignored.
                    new askService().execute(API.addQuestion(),
                            String.format("title=%s&myquestion=%s&quest=%s&news_id=%s",
                                    formValue(data.getStringExtra("title")),
                                    formValue(data.getStringExtra("question")),
                                    "1",
                                    formValue(data.getStringExtra("anime"))));
                    break;
            }
        }
    }

    // Percent-encodes a form value so that '&' or '=' in user text can't add fields
    private static String formValue(String value) {
        try {
            // String.valueOf turns a null extra into the text "null"; example: "a&b=c" becomes
            // "a%26b%3Dc".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    public class AsyncHttpTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // Refresh and load-more show the swipe spinner; only the first load uses the centre
            // progress bar.
            if (getLoader == 1 || getLoader == 2) {
                mSwipeRefreshLayout.setRefreshing(true);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                Log.e("URL", params[0]);
                // Takes the second element of the array Helper.JSONParse returns; a
                // NullPointerException becomes a null result, which onPostExecute treats as a
                // failed fetch.
                return Helper.JSONParse(true, params[0], "GET", null)[1];
            } catch (NullPointerException ex) {
                return null;
            }
        }

        public void updateList() {
            mAdapter.notifyDataSetChanged();
            // Called after every successful change to feedItemList, before the adapter is asked
            // for more rows.
            mAdapter.setLoaded();
        }

        @Override
        protected void onPostExecute(String result) {
            // The list is the adapter's, so it changes on the UI thread only
            asyncResult = result == null ? 0 : 1;
            if (result != null) {
                // Only refresh and first load clear the list, and only when data arrived, so a
                // failed refresh keeps the old rows on screen.
                if (getLoader != 2)
                    feedItemList.clear();
                try {
                    parseResult(result);
                } catch (NullPointerException ex) {
                    // A response without the expected array makes posts null inside parseResult;
                    // catching it here stops paging.
                    asyncResult = 0;
                }
            }

            if (getLoader == 1 || getLoader == 2) {
                getLoader = 0;
                mRecyclerView.removeOnItemTouchListener(disabler);
            }

            mSwipeRefreshLayout.setRefreshing(false);
            // Either branch makes the list visible; the branch only clears rvFirstLoad when it is
            // 1.
            if (rvFirstLoad == 1) {
                rvFirstLoad = 0;
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            progressBar.setVisibility(View.GONE);

            // The empty view depends on the list size, not on this fetch: a failed load-more with
            // rows already shown still hides it.
            if (feedItemList.size() > 0) {
                empty.setVisibility(View.GONE);
                updateList();
            } else {
                empty.setVisibility(View.VISIBLE);
                Log.e("LOG", "Failed to fetch data!");
            }
        }
    }

    private void parseResult(String result) {
        try {
            JSONObject response = new JSONObject(result);
            JSONArray posts = response.optJSONArray("Responce");
            QuestionItem item;
            if (feedItemList == null) {
                feedItemList = new ArrayList<>();
            }

            // An empty page marks the end of the data for the load-more gate.
            if (posts.length() == 0) {
                asyncResult = 0;
            }
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.optJSONObject(i);
                // getJSONObject and getString throw JSONException when a key is missing; the catch
                // below then ends the loop, keeping items added before the bad entry and dropping
                // the rest of the page.
                JSONObject jUser = post.getJSONObject("User");
                String userName = jUser.getString("Name");
                String userAvatar = jUser.getString("Avatar");

                JSONObject jInfo = post.getJSONObject("Info");
                String date = jInfo.getString("Date");
                Integer answers = jInfo.getInt("Answers");
                Integer status = jInfo.getInt("Status");

                item = new QuestionItem();
                item.setId(post.optString("Id"));
                item.setTitle(post.optString("Title"));
                item.setContent(post.optString("Content"));
                item.setUserName(userName);
                item.setUserAvatar(userAvatar);
                item.setDate(date);
                item.setAnswers(answers);
                item.setStatus(status);
                // Every item carries this screen's id and title, not values from the JSON.
                item.setAttachId(id);
                item.setAttachName(title);

                feedItemList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class askService extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            // Stays 0 unless the server answers HTTP 200; any exception while connecting, writing
            // or reading also returns 0.
            Integer result = 0;
            try {
                URL url = new URL(params[0]);

                Log.i("URL", String.valueOf(url));

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                // The stored login id and password go to the server as cookies with the POST.
                urlConnection.setRequestProperty("Cookie", "dle_user_id=" + dbLoginId + "; dle_password=" + dbPassword + ";");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                // Writing the body after setDoOutput(true) sends the request as a POST; params[1]
                // is the form string built in onActivityResult.
                urlConnection.getOutputStream().write(params[1].getBytes("UTF-8"));

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // The response body is only read and logged; success depends on the status
                    // code alone.
                    while ((line = r.readLine()) != null) {
                        response.append(line);
                    }
                    Log.i("URL", response.toString());
                    result = 1;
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
            // A failed post is reported and changes nothing; after a posted question the list
            // reloads from page 1 as a refresh.
            if (result == 0) {
                Toast.makeText(QuestionsTitle.this, R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
                return;
            }
            getLoader = 1; // Load data from server
            page = 2;

            // Blocks touches like a swipe refresh; onPostExecute of AsyncHttpTask removes the
            // disabler because getLoader is 1.
            mRecyclerView.addOnItemTouchListener(disabler);

            new AsyncHttpTask().execute(API.getTitleQuestions(id, 1));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen and returns to the previous one in the back
                // stack.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
