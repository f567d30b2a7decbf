/*
 * Shows one question thread and lets a signed-in user post a reply to it. The question id comes
 * from a deep link or from intent extras, and AsyncHttpTask fetches the thread as JSON.
 * parseResult turns each answer into a QuestionPageItem in feedItemList, which is the same list
 * the adapter draws from. askService posts a reply and then starts a new AsyncHttpTask that
 * scrolls to the newest item. The fields getLoader and disabler, shared by the loaders, choose
 * which progress indicator shows and whether list touches are blocked during a reload.
 */
package ru.elrelix.app.ui.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.adapter.QuestionPageAdapter;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.model.QuestionPageItem;
import ru.elrelix.app.util.DividerItemDecoration;
import ru.elrelix.app.util.RecyclerViewDisabler;
import ru.elrelix.app.view.MediumTextView;

public class QuestionPage extends AppCompatActivity {

    private ProgressBar progressBar;
    private QuestionPageAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SharedPreferences sp;
    /**
     * dbLoginId and dbPassword come from preferences and are sent as cookies when posting. aId and
     * aTitle are set only from intent extras, so after a deep link they stay null.
     */
    private String dbLoginId, dbPassword, id, aTitle, aId;
    RecyclerView mRecyclerView;
    MediumTextView toolbarTitle;
    TextView toolbarAnime;
    RelativeLayout empty;
    private EditText mEditText;
    private ImageView sendButton;
    private RelativeLayout sendMsgPanel;
    private ProgressBar sendProgress;
    private Animation sbFadeOut, sbFadeIn, pbFadeOut, pbFadeIn;
    private LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
    private Button rButton;
    private View acLine;

    /**
     * Added to the RecyclerView before a reload started by swipe or retry, and removed in
     * AsyncHttpTask.onPostExecute, so rows can't be touched while the list is cleared and
     * refilled.
     */
    private RecyclerView.OnItemTouchListener disabler = new RecyclerViewDisabler();
    private int rvFirstLoad;
    /**
     * 0 means a plain load that shows the centered progressBar. 1, set by the retry button and by
     * swipe, shows the swipe indicator and marks that the disabler was attached. 2 is handled the
     * same as 1.
     */
    private int getLoader = 0;
    /**
     * This instance is handed to the adapter, so it is cleared and refilled in place rather than
     * replaced, and a notifyDataSetChanged call is enough to redraw.
     */
    private List<QuestionPageItem> feedItemList = new ArrayList<>();
    private int asyncResult, page = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_question_page);
        // Crashlytics is started only once per process, even though this activity can be created
        // many times.
        if (!Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }
        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Questions", "page"));
        Uri deepLinkData = getIntent().getData();
        // Deep links supply only the question id. The extras path can also supply aId and aTitle,
        // which control the subtitle and the "anime" menu item.
        if (deepLinkData != null && deepLinkData.isHierarchical()) {
            String uri = getIntent().getDataString();
            Log.e("LINK", uri);
            // Question id from a deep link like ".../ask/123"
            Matcher m = Pattern.compile("ask\\/(\\d*)").matcher(uri);
            if (m.find()) {
                // For ".../ask/123" group 1 is "123"; with no match, id keeps its previous value.
                id = m.group(1);
            }
        } else {
            id = getIntent().getExtras().getString("id");
            aId = getIntent().getExtras().getString("aId");
            aTitle = getIntent().getExtras().getString("aTitle");
        }

        sp = getSharedPreferences(ConstHelper.PREFS_NAME, MODE_PRIVATE);
        // An empty login means the user is a guest; this hides the reply panel further down.
        dbLoginId = sp.getString("acc_user", "");
        dbPassword = sp.getString("acc_password", "");

        acLine = findViewById(R.id.gradientShadow);
        // The gradient shadow view stays visible only below API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) acLine.setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        toolbarTitle = (MediumTextView) actionBarToolbar.findViewById(R.id.toolbar_title);
        toolbarAnime = (TextView) actionBarToolbar.findViewById(R.id.toolbar_anime);
        // This second call replaces the first toolbar, so activity_main_toolbar is the action bar
        // in effect, and its title is cleared in favour of the custom title views.
        setSupportActionBar(actionBarToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        // SRC_ATOP keeps the arrow's shape but paints it in the theme's accent colour.
        upArrow.setColorFilter(getResources().getColor(ThemeHelper.getAccentColor(this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        toolbarTitle.setText(R.string.question);
        if (aTitle != null)
            toolbarAnime.setText(aTitle);
        else
            toolbarAnime.setVisibility(View.GONE);

        // Four separate instances let the send button and the progress bar fade at the same time,
        // each with its own end listener.
        pbFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_300);
        pbFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);
        sbFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_300);
        sbFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.adRed);
        empty = (RelativeLayout) findViewById(R.id.no_connect);

        mEditText = (EditText) findViewById(R.id.editText);
        sendMsgPanel = (RelativeLayout) findViewById(R.id.sendMsgPanel);
        sendButton = (ImageView) findViewById(R.id.send);
        sendProgress = (ProgressBar) findViewById(R.id.sendProgress);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleview);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        // The adapter holds feedItemList itself, which is why parseResult and the clear in
        // onPostExecute must run on the UI thread.
        mAdapter = new QuestionPageAdapter(QuestionPage.this, feedItemList, mRecyclerView, true);
        mRecyclerView.setAdapter(mAdapter);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Guests can read the thread but get no reply panel.
        if (dbLoginId.isEmpty())
            sendMsgPanel.setVisibility(View.GONE);
        rButton = (Button) findViewById(R.id.rButton);

        rButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as a swipe: use the swipe indicator, block touches, and refetch the
                // whole thread.
                getLoader = 1;
                page = 2;
                mRecyclerView.addOnItemTouchListener(disabler);
                new AsyncHttpTask().execute(API.getPageOfQuestion(id));
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = mEditText.getText().toString();
                // Only a fully empty message is ignored; whitespace is sent as typed.
                if (!message.isEmpty()) {
                    Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Questions", "send comment"));
                    sendButton.startAnimation(sbFadeOut);
                    // The listener is attached right after startAnimation, which still works
                    // because the animation runs on later frames; when it ends the button is
                    // hidden.
                    sbFadeOut.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            sendButton.setVisibility(View.GONE);
                        }
                    });
                    // The progress bar fades in where the button was and stays visible until
                    // askService finishes.
                    sendProgress.startAnimation(pbFadeIn);
                    pbFadeIn.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            sendProgress.setVisibility(View.VISIBLE);
                        }
                    });
                    String encodedMessage;
                    try {
                        // Encoding keeps '&' and '=' in the message from breaking the form body,
                        // so "a&b" becomes "a%26b". UTF-8 is always supported, so the catch is not
                        // expected to run.
                        encodedMessage = URLEncoder.encode(message, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        encodedMessage = message;
                    }
                    // With the message "hi" and id 123, the body is "text=hi&id=123&act=1".
                    new askService().execute(API.getAskService(), String.format("text=%s&id=%s&act=1", encodedMessage, id));
                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getLoader = 1;
                page = 2;
                mRecyclerView.addOnItemTouchListener(disabler);
                new AsyncHttpTask().execute(API.getPageOfQuestion(id));
            }
        });

        // The first load leaves getLoader at 0, so the centered progressBar shows instead of the
        // swipe indicator.
        new AsyncHttpTask().execute(API.getPageOfQuestion(id));
    }

    /**
     * Reads the "Responce" object, with the key spelled as in the JSON. The question's title,
     * author and solved flag are copied onto every answer item. A missing required key throws
     * JSONException, which is caught, leaving the items already added. If "Answers" is absent,
     * optJSONArray returns null, and the NullPointerException from length() reaches onPostExecute.
     */
    private void parseResult(String result) {
        try {
            JSONObject response = new JSONObject(result);
            JSONObject ask = response.getJSONObject("Responce");
            String askTitle = ask.getString("Title");
            String askAuthor = ask.getString("Author");
            Integer askSolved = ask.getInt("Solved");
            JSONArray array = ask.optJSONArray("Answers");
            QuestionPageItem item;
            if (feedItemList == null)
                feedItemList = new ArrayList<QuestionPageItem>();
            // Zero answers counts as an empty result, and the empty view will show.
            if (array.length() == 0) {
                asyncResult = 0;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject post = array.optJSONObject(i);
                JSONObject user = post.getJSONObject("Author");
                String userName = user.getString("Name");
                String userAvatar = user.getString("Avatar");
                JSONObject info = post.getJSONObject("Info");
                Integer type = info.getInt("Type");
                String date = info.getString("Date");
                Integer rating = info.getInt("Rating");
                Integer ratingId = info.getInt("RatingId");

                item = new QuestionPageItem();
                item.setTitle(askTitle);
                item.setAuthor(askAuthor);
                item.setSolved(askSolved);
                // optString yields "" for a missing Id or Content, while the author and info
                // fields use get* calls and throw if absent.
                item.setId(post.optString("Id"));
                item.setContent(post.optString("Content"));
                item.setUserName(userName);
                item.setUserAvatar(userAvatar);
                item.setType(type);
                item.setDate(date);
                item.setRating(rating);
                item.setRatingId(ratingId);
                feedItemList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void hideSoftKeyboard(Activity activity, View view) {
        // Hiding goes through the window token of the given view, so any view attached to the
        // window works.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_question_page, menu);
        menu.setGroupCheckable(R.id.menugroup, false, false);
        // Without aId there is nothing to open in Details, so the item is dropped. This is always
        // the case after a deep link.
        if (aId == null)
            menu.removeItem(R.id.action_anime);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_copy:
                ClipboardManager clipmanager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The copied link has the same "ask/<id>" form that the deep-link pattern in
                // onCreate parses.
                ClipData clip = ClipData.newPlainText("data", "http://online.videosite.example/ask/" + id);
                clipmanager.setPrimaryClip(clip);
                Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_browser:
                Uri uri = Uri.parse("http://online.videosite.example/ask/" + id);
                // The page opens through Helper.openCustomTabs rather than a plain ACTION_VIEW
                // intent.
                Helper.openCustomTabs(this, uri);
                break;
            case R.id.action_anime:
                // Details receives the id under the same "id" extra key that this activity reads.
                Intent detailsIntent = new Intent(this, Details.class);
                detailsIntent.putExtra("id", aId);
                startActivity(detailsIntent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Posts a reply as a url-encoded form. It returns 1 only on HTTP 200; any other status or any
     * exception, such as a network error, leaves 0. On success the response body is read only to
     * be logged.
     */
    private class askService extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            URL url;
            Integer result = 0;
            try {
                url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                // The stored login and password go in as cookies; this is how the post is tied to
                // the user's account.
                urlConnection.setRequestProperty("Cookie", "dle_user_id=" + dbLoginId + "; dle_password=" + dbPassword + ";");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                // The body must be written before getResponseCode, which sends the request and
                // waits for the reply.
                urlConnection.getOutputStream().write(params[1].getBytes("UTF-8"));
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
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
            // The keyboard is hidden either way; on failure the text stays in the field so the
            // user can send again.
            hideSoftKeyboard(QuestionPage.this, mEditText);
            if (result == 1)
                mEditText.setText("");
            else
                Toast.makeText(QuestionPage.this, R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
            // This reverses the swap made in the send click: the progress bar fades out and the
            // button fades back in.
            sendProgress.startAnimation(pbFadeOut);
            pbFadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    sendProgress.setVisibility(View.GONE);
                }
            });
            sendButton.startAnimation(sbFadeIn);
            sbFadeIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    sendButton.setVisibility(View.VISIBLE);
                }
            });
            // The thread is reloaded with sentMessage set, so the list scrolls to the end where
            // the new reply should appear. getLoader is not set here, so the centered progressBar
            // shows.
            new AsyncHttpTask(true).execute(API.getPageOfQuestion(id));
        }
    }

    public class AsyncHttpTask extends AsyncTask<String, Void, String> {

        /**
         * When true, onPostExecute scrolls to the last item once the list is rebuilt.
         */
        private boolean sentMessage = false;

        public AsyncHttpTask() {

        }

        public AsyncHttpTask(boolean sentMessage) {
            this.sentMessage = sentMessage;
        }

        @Override
        protected void onPreExecute() {
            // Reloads started by swipe or retry reuse the swipe indicator, and all other loads use
            // the centered spinner.
            if (getLoader == 1 || getLoader == 2)
                mSwipeRefreshLayout.setRefreshing(true);
            else
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Log.e("URL", params[0]);
                // Index 1 of the array from Helper.JSONParse is used as the response body. A
                // NullPointerException there becomes a null result, which onPostExecute treats as
                // a failure.
                return Helper.JSONParse(true, params[0], "GET", null)[1];
            } catch (NullPointerException e) {
                return null;
            }
        }

        public void updateList() {
            mAdapter.notifyDataSetChanged();
            // Tells the adapter that loading has finished, after it has been told the data
            // changed.
            mAdapter.setLoaded();
        }

        @Override
        protected void onPostExecute(String result) {
            // The list is the adapter's, so it changes on the UI thread only
            asyncResult = result == null ? 0 : 1;
            // The list is cleared only when a body arrived, so a failed reload keeps the old items
            // and still shows them below.
            if (result != null) {
                feedItemList.clear();
                try {
                    parseResult(result);
                } catch (NullPointerException e) {
                    asyncResult = 0;
                }
            }

            // The disabler is removed only when getLoader says a swipe or retry added it, and
            // getLoader is then reset to 0 for the next load.
            if (getLoader == 1 || getLoader == 2) {
                getLoader = 0;
                mRecyclerView.removeOnItemTouchListener(disabler);
            }

            mSwipeRefreshLayout.setRefreshing(false);
            if (rvFirstLoad == 1) {
                rvFirstLoad = 0;
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            progressBar.setVisibility(View.GONE);

            // The empty view covers both a failed first load and a thread with no answers. In
            // either case the RecyclerView is hidden again after being made visible above.
            if (feedItemList.size() > 0) {
                empty.setVisibility(View.GONE);
                updateList();
            } else {
                empty.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                Log.e("LOG", "Failed to fetch data!");
            }

            if (sentMessage) {

                Log.e("SIZE", String.valueOf(feedItemList.size()));
                // With 5 items this scrolls to position 4, the newest reply.
                mLayoutManager.scrollToPosition(feedItemList.size() - 1);
            }
        }
    }
}
