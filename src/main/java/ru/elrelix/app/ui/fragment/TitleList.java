/*
 * Fragment that shows a paged list of titles fetched over HTTP as JSON, with pull-to-refresh,
 * endless scrolling and a retry button. onCreateView reads preferences and arguments, fills one
 * RequestParams from the filter code and sends the first request; the retry, refresh and load-more
 * listeners reuse that object and call load again. load posts the params, turns each entry of
 * Response.Data into an AnimeItem appended to feedItemList, the same list given to the adapter,
 * and then notifies the adapter. getLoader tells the response handlers which spinner to drive, and
 * asyncResult decides whether scrolling may ask for another page.
 */
package ru.elrelix.app.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.adapter.TitleListAdapter;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.AnimeItem;
import ru.elrelix.app.ui.activity.Main;
import ru.elrelix.app.util.AutofitRecyclerView;
import ru.elrelix.app.util.RecyclerViewDisabler;

public class TitleList extends Fragment implements TitleListAdapter.EditPlayerAdapterCallback {
    private static final Integer ITEM_LIMIT = 20;
    private static final String TAG = "RecyclerView";
    private ProgressBar progressBar;
    private RelativeLayout mErrorView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Button rButton;

    private TitleListAdapter adapter;
    private DBHelper dbHelper;
    private SQLiteDatabase db;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private List<AnimeItem> feedItemList = new ArrayList<>();

    private Animation pbFadeOut;
    private Animation rvFadeIn;
    private Animation rvFadeOut;
    private Animation pbFadeIn;
    private Animation evFadeIn;

    private int getCategory;
    private int filter;
    /**
     * Request mode read by the response handlers: 0 shows the full progress bar (first load,
     * retry), 1 is pull-to-refresh and 2 is load-more, both of which use the swipe spinner;
     * success and failure reset it to 0.
     */
    private int getLoader = 0;
    private String query;
    private Boolean withSearch;
    private String dbLoginId;
    private String dbPassword;
    /**
     * Next page number for load-more; it starts at 2 because every fresh load asks for page 1, and
     * refresh and retry set it back to 2.
     */
    private int page = 2;
    SharedPreferences sp;
    private boolean compactStyle;
    private String sReq;
    /**
     * Only retry sets this to 1; the next successful response then fades the list in and clears
     * the flag when the fade ends.
     */
    private int rvFirstLoad;
    /**
     * Set to 1 when a request starts and to 0 on a server error flag, a missing Data array or an
     * HTTP failure; load-more sends nothing while it is 0, so paging stops once the server runs
     * out of data.
     */
    private int asyncResult;

    /**
     * Added to the list during a pull-to-refresh and removed again by whichever response handler
     * runs.
     */
    private RecyclerView.OnItemTouchListener disabler = new RecyclerViewDisabler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_anime, container, false);

        sp = getActivity().getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        final String API_DOMAIN;

        // The alternate host is the default; the ordinary host is used only when the user has
        // turned alt_server off. API_DOMAIN is final so the anonymous listeners below can capture
        // it.
        if(sp.getBoolean("alt_server", true)) {
            API_DOMAIN = "http://api-alt.example/method/";
        } else {
            API_DOMAIN = "http://api.example/method/";
        }

        dbLoginId = sp.getString("acc_user", "");
        dbPassword = sp.getString("acc_password", "");

        setHasOptionsMenu(true);

        // Пакуем переданные данные из главной
        Bundle bundle = getArguments();
        // Without arguments filter stays 0 and query null; the switch below then turns 0 into the
        // plain list filter.
        if (bundle != null) {
            filter = bundle.getInt("filter");
            query = bundle.getString("query");
        }

        // Each view gets its own Animation object even where the resource is shared, because
        // setAnimationListener replaces the listener on that object, and separate objects keep the
        // end actions of the progress bar, list and error view apart.
        pbFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_300);
        pbFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_300);
        rvFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_300);
        rvFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_300);
        evFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_300);

        // Связываемся с нашим ProgressBar
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mErrorView = (RelativeLayout) rootView.findViewById(R.id.no_connect);
        rButton = (Button) rootView.findViewById(R.id.rButton);
        // One params object is captured by the retry, refresh and load-more listeners. Their later
        // calls keep these filter keys and overwrite only "page".
        final RequestParams params = new RequestParams();
        // Retry starts over: it empties the list, resets the page counter and lets the first
        // successful response fade the list in. It asks for page 1 of the same filter.
        rButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedItemList.clear();
                rvFirstLoad = 1;
                getLoader = 0;
                page = 2;
                mErrorView.setVisibility(View.GONE);
                params.put("page", 1);
                // By the time a click can happen the switch has set filter to 1, 11 or a search
                // filter, so every other filter goes to titles.sf just like its first request.
                if(filter == 1) {
                    load(API.list(), params);
                } else if(filter == 11) {
                    load(API.list(), params);
                } else {
                    load(API_DOMAIN+"titles.sf", params);
                }
            }
        });

        compactStyle = sp.getBoolean("compact_style", false); // Получаем значение настройки стиля отображения
        // Only the compact style sets a LinearLayoutManager here; the other style uses the
        // layout's view as an AutofitRecyclerView and sets no manager in this class.
        if (!compactStyle) {
            mRecyclerView = (AutofitRecyclerView) rootView.findViewById(R.id.recycler_view);
        } else {
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.adRed);

        // The adapter receives the same list instance, so items appended in load appear once the
        // adapter is notified, without handing it new data.
        adapter = new TitleListAdapter(getActivity(), feedItemList, mRecyclerView, false, compactStyle);
        adapter.setCallback(this);
        mRecyclerView.setAdapter(adapter);

        // The default branch has no break: any code not listed, including 0 from missing
        // arguments, becomes 1 and falls through into case 1, sending only page=1. Filter 11 adds
        // the category "dorama"; 4, 5 and 6 send the query as genres, dubbers or year; 8, 9, 10,
        // 13 and 14 send a numeric category. Those search filters set withSearch.
        switch (filter) {
            default:
                filter = 1;
            case 1:
                withSearch = false;
                params.put("page", 1);
                break;
            case 11:
                withSearch = false;
                params.put("category", "dorama");
                params.put("page", 1);
                break;
            case 4:
                withSearch = true;
                params.put("genres", query);
                params.put("page", 1);
                break;
            case 5:
                withSearch = true;
                params.put("dubbers", query);
                params.put("page", 1);
                break;
            case 6:
                withSearch = true;
                params.put("year", query);
                params.put("page", 1);
                break;
            case 8:
                withSearch = true;
                params.put("category", 10);
                params.put("page", 1);
                break;
            case 9:
                withSearch = true;
                params.put("category", 3);
                params.put("page", 1);
                break;
            case 10:
                withSearch = true;
                params.put("category", 4);
                params.put("page", 1);
                break;
            case 13:
                withSearch = true;
                params.put("category", 15);
                params.put("page", 1);
                break;
            case 14:
                withSearch = true;
                params.put("category", 14);
                params.put("page", 1);
                break;
        }
        // Every path of the switch assigns withSearch, so it is not null when unboxed here.
        if(withSearch) {
            load(API_DOMAIN + "titles.sf", params);
        } else if (filter == 1) {
            load(API.list(), params);
        } else if(filter == 11) {
            load(API.list(), params);
        } else {
            load(API_DOMAIN + "titles.list", params);
        }

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Mode 1 makes onStart show the swipe spinner rather than the full
                        // progress bar.
                        getLoader = 1;
                        page = 2;
                        // This blocks touches on the list while it is emptied and refilled. It is
                        // removed when the response arrives, whether it succeeds or fails.
                        mRecyclerView.addOnItemTouchListener(disabler);
                        // The list is emptied before the request is sent, so if the response adds
                        // nothing the success or failure handler shows the error view in its
                        // place.
                        feedItemList.clear();
                        params.put("page", 1);
                        if(!withSearch) {
                            if(filter == 1) {
                                load(API.list(), params);
                            } else if(filter == 11) {
                                load(API.list(), params);
                            } else {
                                load(API_DOMAIN + "titles.list", params);
                            }
                        } else {
                            load(API_DOMAIN+"titles.sf", params);
                        }
                    }
                }
        );

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The mode is set even when the check below sends nothing.
                getLoader = 2;
                if(asyncResult == 1) {
                    // Post-increment sends the current value: after a fresh load page is 2, so the
                    // first load-more asks for page 2 and leaves page at 3.
                    params.put("page", page++);
                    if (!withSearch) {
                        if(filter == 1) {
                            load(API.list(), params);
                        } else if(filter == 11) {
                            load(API.list(), params);
                        } else {
                            load(API_DOMAIN + "titles.list", params);
                        }
                    } else {
                        load(API_DOMAIN+"titles.sf", params);
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * The fragment's context is cast to Main, so this callback needs the fragment to be hosted by
     * that activity.
     */
    @Override
    public void deletePressed() {
        // Если нажата кнопка "Удалить в истории"
        // Вручную корректируем значение в иконке на боковом меню
        ((Main)getContext()).updateBadge();
    }

    /**
     * Each call builds a new client with URL encoding on and a 30-second timeout, then posts the
     * params as a form; the handlers below change views, so calls are made from the UI thread as
     * all the listeners here do.
     */
    public void load(String url, RequestParams params) {
        Log.e("URL", url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setURLEncodingEnabled(true);
        client.setTimeout(30000);
        client.post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                if(getLoader != 1 && getLoader != 2) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
                // Marks the request as live so that load-more may send further pages while this
                // one is in progress.
                asyncResult = 1;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("Status", "success");
                try {
                    // The expected shape is an object with a boolean Error and a Response object
                    // holding a Data array. When Error is true nothing is added and earlier items
                    // stay; a missing Error key throws a JSONException, which is caught below, and
                    // the view updates still run.
                    Boolean error = response.getBoolean("Error");
                    if(error) {
                        asyncResult = 0;
                    } else {
                        JSONObject anime = response.getJSONObject("Response");
                        // optJSONArray gives null when Data is missing or not an array; that sets
                        // asyncResult to 0 and ends paging.
                        JSONArray posts = anime.optJSONArray("Data");
                        if (feedItemList == null) {
                            // Если пусто, создаем массив
                            feedItemList = new ArrayList<>();
                        }
                        if(posts == null) {
                            asyncResult = 0;
                        } else {
                            // Each entry needs Title, Information and Rating objects with all the
                            // fields read below; a missing one throws a JSONException that ends
                            // the loop, and items already added from this page stay in the list.
                            // ID and Poster are read with optString, so a missing one gives an
                            // empty string.
                            for (int i = 0; i < posts.length(); i++) {
                                JSONObject post = posts.optJSONObject(i);
                                // Title block
                                JSONObject title = post.getJSONObject("Title");
                                String tFull = title.getString("Full");
                                String tRussian = title.getString("Russian");
                                String tOriginal = title.getString("Original");
                                String tEpisodes = title.getString("Episodes");

                                // Information Block
                                JSONObject info = post.getJSONObject("Information");
                                String iYear = info.getString("Year");
                                String iGenres = info.getString("Genres");
                                String iCountry = info.getString("Country");
                                String iEpisodes = info.getString("Episodes");
                                String iDubbers = info.getString("Dubbers");
                                String iTranslators = info.getString("Translators");
                                String iDescription = info.getString("Description");

                                // Rating
                                JSONObject rating = post.getJSONObject("Rating");
                                Integer rType = rating.getInt("Type");
                                String rVotes = rating.getString("Votes");
                                String rGrade = rating.getString("Grade");


                                AnimeItem item = new AnimeItem();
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
                // Stop refresh animation
                if (getLoader == 1 || getLoader == 2) {
                    // Если мы запросили с помощью getLoad данные заново getLoader==1
                    // или запросили больше данных getLoader==2
                    // Обнуляем и убераем прослушку onTouch
                    getLoader = 0;
                    mRecyclerView.removeOnItemTouchListener(disabler);
                }
                // Cleared on every success, including the first load, which never started it.
                mSwipeRefreshLayout.setRefreshing(false);
                // After a retry the list becomes visible only when the fade-in ends; otherwise it
                // is shown at once.
                if(rvFirstLoad == 1) {
                    mRecyclerView.startAnimation(rvFadeIn);
                    rvFadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) {}
                        @Override public void onAnimationEnd(Animation arg0) {
                            rvFirstLoad = 0;
                            mRecyclerView.setVisibility(View.VISIBLE);
                        }
                        @Override public void onAnimationRepeat(Animation animation) {}
                    });
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                // The progress bar fades out on every success, even in refresh or load-more mode
                // where it was not shown, and its listener hides it when the fade ends.
                progressBar.startAnimation(pbFadeOut);
                pbFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation arg0) {progressBar.setVisibility(View.GONE);}
                    @Override public void onAnimationRepeat(Animation animation) {}
                });
                // A load-more that returns nothing still leaves earlier items, so only an empty
                // list, for example after a refresh whose response had Error set, brings the error
                // view in and fades the list out.
                if(feedItemList.size() > 0) {
                    mErrorView.setVisibility(View.GONE);
                    updateList();
                } else {
                    mErrorView.startAnimation(evFadeIn);
                    evFadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) {}
                        @Override public void onAnimationEnd(Animation arg0) {
                            mErrorView.setVisibility(View.VISIBLE);
                        }
                        @Override public void onAnimationRepeat(Animation animation) {}
                    });
                    mRecyclerView.startAnimation(rvFadeOut);
                    rvFadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) {}
                        @Override public void onAnimationEnd(Animation arg0) {
                            mRecyclerView.setVisibility(View.GONE);
                        }
                        @Override public void onAnimationRepeat(Animation animation) {}
                    });
                    Log.e(TAG, "Failed to fetch data!");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("Status", "fail");
                // The error view replaces the list only when nothing has been loaded; after a
                // failed load-more or refresh with items still present, those items stay on
                // screen.
                asyncResult = 0;
                // The spinners stop and touches come back; an empty list gives way to the error view
                getLoader = 0;
                mRecyclerView.removeOnItemTouchListener(disabler);
                mSwipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                if (feedItemList.size() == 0) {
                    mErrorView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure without a body (no connection, timeout) or with a JSON body lands here
                onFailure(statusCode, headers, (String) null, throwable);
            }
            // Called only when the list has items; notifyDataSetChanged redraws the whole list
            // because the number of items appended is not tracked, and setLoaded is then called on
            // the adapter.
            void updateList() {
                adapter.notifyDataSetChanged();
                adapter.setLoaded();
            }
        });
    }
}
