/*
 * Runs a title search screen: text typed into the action-bar field is posted to a remote
 * titles.search method, and each JSON reply becomes AnimeItem rows appended to a list that
 * TitleListAdapter shows. Pressing Enter clears the list and requests page 1, and the adapter's
 * load-more callback requests later pages through the same load method. The key listener, the
 * load-more listener and the HTTP callbacks share query, page and asyncResult. onStart sets
 * asyncResult to 1, while an error reply, a reply without Data or a failed request sets it to 0,
 * which stops paging until the next search. After each reply the spinner fades out, and either the
 * list is refreshed or, if it is empty, a not-found view replaces it.
 */
package ru.elrelix.app.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.R;
import ru.elrelix.app.adapter.TitleListAdapter;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.AnimeItem;
import ru.elrelix.app.util.ActivityOnCrash;
import ru.elrelix.app.util.AutofitRecyclerView;
import ru.elrelix.app.util.Drawer;

public class Search extends ActionBarActivity implements TitleListAdapter.EditPlayerAdapterCallback {
    private static final String TAG = "RecyclerView";
    /**
     * This same list object is handed to the adapter, so the clear and add calls below change what
     * the adapter shows, and each change must be followed by notifyDataSetChanged.
     */
    private List<AnimeItem> feedItemList = new ArrayList<>();
    private static final Random rgenerator = new Random();
    private String query;
    private String[] arrayNotFound;
    private TitleListAdapter adapter;
    private InputMethodManager imm;
    private Animation pbFadeOut;
    private Animation pbFadeIn;
    private Animation rvFadeOut;
    private Animation rvFadeIn;
    private Animation evFadeIn;
    private View acLine;
    private int getLoader = 0;
    /**
     * Gates load-more: 1 lets the next page be requested, 0 blocks it until a new search starts a
     * request.
     */
    private int asyncResult;
    private int rvFirstLoad;
    private ProgressBar progressBar;
    private RelativeLayout mErrorView;
    private TextView tvNotFound;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private static final Integer ITEM_LIMIT = 20;
    /**
     * Next page for load-more; it starts at 2 because the Enter handler asks for page 1 itself.
     * Example: Enter sends page 1, the first load-more sends 2 and leaves 3, the next sends 3.
     */
    private int page = 2;
    private Handler mHandler = new Handler();
    private Runnable searchRunnable;
    private SharedPreferences sp;
    private boolean compactStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityOnCrash.install(this);
        ThemeHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_search);
        sp = getSharedPreferences(ConstHelper.PREFS_NAME, MODE_PRIVATE);
        // The alt_server preference defaults to true, so the mirror base is used unless it was
        // saved as false. The value is final because the anonymous listeners below capture it.
        final String API_DOMAIN = (sp.getBoolean("alt_server", true))
                ? "http://api-mirror.example/method/"
                : "http://api-main.example/method/";
        new Drawer().init(this, false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setTitle("");
        ab.setDisplayShowCustomEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.md_grey_700), PorterDuff.Mode.SRC_ATOP);
        ab.setHomeAsUpIndicator(upArrow);
        acLine = findViewById(R.id.gradientShadow);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            acLine.setVisibility(View.GONE);
        }
        // Each fade is its own Animation instance, so setting a listener on one never replaces the
        // listener of another view's fade.
        pbFadeOut = AnimationUtils.loadAnimation(this,
                R.anim.fade_out_300);
        pbFadeIn = AnimationUtils.loadAnimation(this,
                R.anim.fade_in_300);
        rvFadeOut = AnimationUtils.loadAnimation(this,
                R.anim.fade_out_300);
        rvFadeIn = AnimationUtils.loadAnimation(this,
                R.anim.fade_in_300);
        evFadeIn = AnimationUtils.loadAnimation(this,
                R.anim.fade_in_300);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mErrorView = (RelativeLayout) findViewById(R.id.not_found);
        tvNotFound = (TextView) findViewById(R.id.tvNotFound);
        arrayNotFound = getResources().getStringArray(R.array.not_found_array);
        mRecyclerView = (AutofitRecyclerView) findViewById(R.id.recycler_view);
        this.compactStyle = sp.getBoolean("compact_style", false);
        // In compact style the list gets a one-column LinearLayoutManager; otherwise no layout
        // manager is set here.
        if (!compactStyle) {
            mRecyclerView = (AutofitRecyclerView) findViewById(R.id.recycler_view);
        } else {
            mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);
        }
        // The adapter is built over feedItemList and told about compactStyle, so it can lay out
        // rows to match the layout manager chosen above.
        adapter = new TitleListAdapter(this, feedItemList, mRecyclerView, false, compactStyle);
        adapter.setCallback(this);
        mRecyclerView.setAdapter(adapter);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.action_bar_search_layout);
        View view = actionBar.getCustomView();
        // MATCH_PARENT lets the custom search field span the whole action bar.
        view.getLayoutParams().width = ActionBar.LayoutParams.MATCH_PARENT;
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        assert editText != null;
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN half of Enter is handled, so one key press sends one
                // search. Returning true consumes the key, and returning false for other keys lets
                // normal typing through.
                if ((KeyEvent.ACTION_DOWN) == event.getAction() && keyCode == KeyEvent.KEYCODE_ENTER) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    // A new query starts from an empty list. Without this, new results would be
                    // appended below the previous query's titles. The adapter is told at once, so
                    // no stale row is bound while the new query loads.
                    feedItemList.clear();
                    adapter.notifyDataSetChanged();
                    page = 2;
                    query = String.valueOf(editText.getText());
                    RequestParams params = new RequestParams();
                    params.put("query", query);
                    params.put("page", 1);
                    load(API_DOMAIN + "titles.search", params);
                    return true;
                }
                return false;
            }

        });

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The request is sent only while asyncResult is 1. After a reply with no Data or
                // with Error set, scrolling to the end sends nothing more.
                getLoader = 2;
                if (asyncResult == 1) {
                    RequestParams params = new RequestParams();
                    params.put("query", query);
                    // Post-increment sends the current page number and only then advances it.
                    params.put("page", page++);
                    load(API_DOMAIN + "titles.search", params);
                }
            }
        });

    }


    @Override
    public void deletePressed() {

    }

    /**
     * Posts params to apiLink with a new client on each call and appends the parsed titles to
     * feedItemList. It never clears the list itself, so the caller decides whether a reply
     * replaces or extends the results.
     */
    public void load(String apiLink, RequestParams params) {
        Log.e("URL", apiLink);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiLink, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
                // The not-found phrase is picked before the reply arrives, so the text is ready if
                // nothing is found. With five phrases, nextInt(5) picks an index from 0 to 4.
                tvNotFound.setText(arrayNotFound[rgenerator.nextInt(arrayNotFound.length)]);
                // A request in flight lets load-more ask for the next page again.
                asyncResult = 1;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("Status", "success");
                try {
                    // getBoolean throws when Error is missing or not a boolean. The catch below
                    // only logs it, and the view updates after the try still run.
                    Boolean error = response.getBoolean("Error");
                    if (error) {
                        asyncResult = 0;
                    } else {
                        JSONObject anime = response.getJSONObject("Response");
                        // optJSONArray returns null rather than throwing when Data is absent or
                        // not an array. That case is treated as the end of results and blocks
                        // load-more.
                        JSONArray posts = anime.optJSONArray("Data");

                        AnimeItem item;

                        if (feedItemList == null) {
                            feedItemList = new ArrayList<>();
                        }

                        if (posts == null) {
                            asyncResult = 0;
                        } else {
                            for (int i = 0; i < posts.length(); i++) {
                                JSONObject post = posts.optJSONObject(i);

                                // Title, Information and Rating and their string fields are read
                                // with get methods, which throw when a key is missing. A malformed
                                // post stops the loop there, and posts already added earlier in
                                // this reply stay in the list.
                                JSONObject title = post.getJSONObject("Title");
                                String tFull = title.getString("Full");
                                String tRussian = title.getString("Russian");
                                String tOriginal = title.getString("Original");
                                String tEpisodes = title.getString("Episodes");

                                JSONObject info = post.getJSONObject("Information");
                                String iYear = info.getString("Year");
                                String iGenres = info.getString("Genres");
                                String iCountry = info.getString("Country");
                                String iEpisodes = info.getString("Episodes");
                                String iDubbers = info.getString("Dubbers");
                                String iTranslators = info.getString("Translators");
                                String iDescription = info.getString("Description");

                                JSONObject rating = post.getJSONObject("Rating");
                                Integer rType = rating.getInt("Type");
                                String rVotes = rating.getString("Votes");
                                String rGrade = rating.getString("Grade");

                                item = new AnimeItem();
                                // optString returns an empty string for a missing ID or Poster, so
                                // these two fields never abort parsing.
                                item.setId(post.optString("ID"));
                                item.setThumbnail(post.optString("Poster"));
                                item.setTitleFull(tFull);
                                item.setTitleOriginal(tOriginal);
                                item.setTitleRussian(tRussian);
                                item.setTitleEpisodes(tEpisodes);
                                item.setRType(rType);
                                item.setVotes(rVotes);
                                item.setGrade(rGrade);
                                item.setGenre(iGenres);
                                item.setYear(iYear);
                                item.setCountry(iCountry);
                                item.setEpisodes(iEpisodes);
                                item.setDuber(iDubbers);
                                item.setTranslator(iTranslators);
                                item.setDescription(iDescription);

                                feedItemList.add(item);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // getLoader is 2 after a load-more, and here it goes back to 0 once any reply has
                // been handled.
                if (getLoader == 1 || getLoader == 2) {
                    getLoader = 0;
                }

                // When rvFirstLoad is 1 the list fades in and is marked visible only when the fade
                // ends. Otherwise it is shown at once.
                if (rvFirstLoad == 1) {
                    mRecyclerView.startAnimation(rvFadeIn);
                    // Android keeps one listener per Animation, so setting it on every reply
                    // replaces the old listener rather than adding another.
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

                // The fade alone does not hide the view; setting GONE when the fade ends keeps the
                // spinner from reappearing.
                progressBar.startAnimation(pbFadeOut);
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


                // A load-more reply with no new rows still leaves a non-empty list, so only a
                // search that finds nothing at all reaches the not-found branch.
                if (feedItemList.size() > 0) {
                    mErrorView.setVisibility(View.GONE);
                    updateList();
                } else {

                    // The not-found view fades in while the list fades out. Each view's visibility
                    // is switched only when its own fade ends, so both fades stay visible.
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

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("Status", "fail");
                // A failure also stops paging until the next search's onStart sets asyncResult
                // back to 1.
                asyncResult = 0;
                // A failed request ends the spinner; an empty list shows the not-found view.
                progressBar.setVisibility(View.GONE);
                // If rows from earlier pages exist they stay on screen, and only the spinner is
                // removed.
                if (feedItemList.size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // No reply at all (e.g. no network) or a JSON error reply arrives here.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

            // Belongs to the anonymous response handler and is called from onSuccess only when the
            // list has rows. It announces the new rows and then calls setLoaded on the adapter.
            void updateList() {
                adapter.notifyDataSetChanged();
                adapter.setLoaded();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the search screen instead of moving to a parent
            // screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }

}
