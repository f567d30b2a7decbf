/*
 * Shows an advanced search form of spinners, sends the chosen filters as a form-encoded POST when
 * the search button is pressed, and lists the returned titles in a RecyclerView. onCreateView ties
 * each single-choice spinner to a string field, while genre and dubber arrive through the
 * multi-select callbacks. The click handler stores the endpoint and body in sUrl and sReq, then
 * getSearchResult swaps the form for the results panel and starts AsyncHttpTask. That task posts
 * off the UI thread, parses the JSON into feedItemList on the UI thread and toggles the list,
 * progress bar and error view. Further pages come from the adapter's load-more callback, which
 * reuses sReq with a growing page number while asyncResult is 1.
 */
package ru.elrelix.app.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.adapter.TitleListAdapter;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.AnimeItem;
import ru.elrelix.app.util.AutofitRecyclerView;
import ru.elrelix.app.util.MultiSelectSpinner;

/**
 * This Fragment represents advanced search panel
 */
public class FullSearch extends Fragment implements MultiSelectSpinner.OnMultipleItemsSelectedListener, TitleListAdapter.EditPlayerAdapterCallback {
    private TitleListAdapter adapter;
    private DBHelper dbHelper;
    private SQLiteDatabase db;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RelativeLayout mSearchParam;
    private FrameLayout mSearchResult;
    private Spinner spinnerStudio, spinnerCategory, spinnerYear, spinnerSort, spinnerSeries;
    private RelativeLayout mErrorView;
    private int rvFirstLoad;
    /**
     * The same list instance is handed to the adapter, so appending to it and calling
     * notifyDataSetChanged is how results reach the screen.
     */
    private List<AnimeItem> feedItemList = new ArrayList<>();
    private Button search;
    private ProgressBar progressBar;
    /**
     * Loader mode for the next task: 0 shows the full progress bar, 1 or 2 shows the swipe
     * indicator instead; onLoadMore sets 2 and onPostExecute resets it to 0.
     */
    private int getLoader = 0;
    private String dbLoginId, dbPassword;
    private SharedPreferences sp;
    /**
     * Next page to request; the first request has no page parameter, so paging starts at 2, and
     * the post-increment makes the second load-more ask for page 3.
     */
    private int page = 2;
    /**
     * 1 when the last response parsed with at least one post and an accepted status, otherwise 0;
     * load-more sends nothing while it is 0.
     */
    private int asyncResult;
    private String genre, dubber;
    private String studio, category, year, sort, series;
    private MultiSelectSpinner spinnerGenre, spinnerDubber;
    /**
     * Holds the last multi-select text until selectedType decides whether it becomes genre or
     * dubber.
     */
    private String currentString;
    /**
     * Endpoint and request body from the last search click, reused unchanged by every load-more
     * request.
     */
    private String sUrl, sReq;
    private boolean compactStyle;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fabric is set up only when it is not yet initialized, so recreating this view does not
        // initialize it again.
        if(!Fabric.isInitialized()){Fabric.with(getActivity(), new Crashlytics());}
        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Full Search", "open"));
        View view = inflater.inflate(R.layout.fragment_search_full, container, false);
        sp = getActivity().getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        // Both default to an empty string, so without a stored account the request carries empty
        // user_id and user_password values.
        dbLoginId = sp.getString("acc_user", "");
        dbPassword = sp.getString("acc_password", "");
        compactStyle = sp.getBoolean("compact_style", false);
        // The default style casts the view to AutofitRecyclerView and sets no layout manager here;
        // compact style uses a vertical LinearLayoutManager.
        if(!compactStyle) {
            mRecyclerView = (AutofitRecyclerView) view.findViewById(R.id.recycler_view);
        } else {
            mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
        }
        adapter = new TitleListAdapter(getActivity(), feedItemList, mRecyclerView, true, compactStyle);
        adapter.setCallback(this);
        mRecyclerView.setAdapter(adapter);
        mSearchParam = (RelativeLayout) view.findViewById(R.id.searchparam);
        mSearchResult = (FrameLayout) view.findViewById(R.id.results);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.adRed);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mErrorView =(RelativeLayout) view.findViewById(R.id.error);
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getLoader = 2;
                if(asyncResult == 1) {
                    // With page at 2 this posts sReq + "&page=2" and leaves page at 3 for the next
                    // call.
                    new AsyncHttpTask().execute(sUrl, sReq + "&page=" + page++);
                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refreshing only clears the indicator; it starts no request.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        String genres[] = getResources().getStringArray(R.array.genres);
        String dubbers[] = getResources().getStringArray(R.array.dubbers);

        final ArrayAdapter<?> adapterStudio = ArrayAdapter.createFromResource(getContext(),
                R.array.studio, R.layout.search_spinner_item);
        adapterStudio.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final ArrayAdapter<?> adapterCategory = ArrayAdapter.createFromResource(getContext(),
                R.array.category, R.layout.search_spinner_item);
        adapterCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Request values matched to R.array.category by position, so this array must be at least
        // as long as that resource or selection throws; index 0 sends an empty category.
        final String[] categorysrch = {
                "","2","16","14","10","11","13","3","4","5","9","6","7","8","15"
        };
        final ArrayAdapter<?> adapterYear = ArrayAdapter.createFromResource(getContext(),
                R.array.yearssrch, R.layout.search_spinner_item);
        adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final ArrayAdapter<?> adapterSort = ArrayAdapter.createFromResource(getContext(),
                R.array.sort, R.layout.search_spinner_item);
        adapterSort.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Sort keys sent as news_sort_by, matched by position to R.array.sort; the first entry
        // sends an empty value.
        final String[] sortsrch = {
                "", "rating", "year", "comm_num"
        };
        final ArrayAdapter<?> adapterSeries = ArrayAdapter.createFromResource(getContext(),
                R.array.series, R.layout.search_spinner_item);
        adapterSeries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Values sent as cnt_series, matched by position to R.array.series.
        final String[] seriessrch = {
                "", "1", "2", "3", "4"
        };

        spinnerGenre = (MultiSelectSpinner) view.findViewById(R.id.genre);
        spinnerGenre.setItems(genres);
        // An empty index array starts the spinner with nothing selected.
        spinnerGenre.setSelection(new int[]{});
        spinnerGenre.setListener(this);
        spinnerGenre.setTitle(getString(R.string.select_genre));
        // This number is passed back to selectedType, where 1 routes the text to genre; the dubber
        // spinner uses 2.
        spinnerGenre.setType(1);


        spinnerDubber = (MultiSelectSpinner) view.findViewById(R.id.dubber);
        spinnerDubber.setItems(dubbers);
        spinnerDubber.setSelection(new int[]{});
        spinnerDubber.setListener(this);
        spinnerDubber.setTitle(getString(R.string.select_dubber));
        spinnerDubber.setType(2);

        spinnerStudio = (Spinner) view.findViewById(R.id.studio);
        spinnerStudio.setAdapter(adapterStudio);
        spinnerStudio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // Unlike category, sort and series, studio sends the displayed text itself.
                final String[] choose = getResources().getStringArray(R.array.studio);
                studio = choose[selectedItemPosition];
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerCategory = (Spinner) view.findViewById(R.id.category);
        spinnerCategory.setAdapter(adapterCategory);
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                category = categorysrch[selectedItemPosition];
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerYear = (Spinner) view.findViewById(R.id.year);
        spinnerYear.setAdapter(adapterYear);
        spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                final String[] choose = getResources().getStringArray(R.array.yearssrch);
                year = choose[selectedItemPosition];
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerSort = (Spinner) view.findViewById(R.id.sort);
        spinnerSort.setAdapter(adapterSort);
        spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                sort = sortsrch[selectedItemPosition];
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerSeries = (Spinner) view.findViewById(R.id.episodes);
        spinnerSeries.setAdapter(adapterSeries);
        spinnerSeries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                series = seriessrch[selectedItemPosition];
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        search = (Button) view.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // genre and dubber stay null until a multi-select reports, so they are replaced
                // with an empty string before encoding.
                if(genre == null){genre = "";}
                if(dubber == null){dubber = "";}
                // The placeholder entry of the studio and year lists is sent as an empty value.
                if(studio.equals("Не важно")){studio = "";}
                if(year.equals("Не важно")){year = "";}

                sUrl = API.fullSearch();
                // Filter values are URL-encoded, while the credentials are inserted as stored;
                // with only sort chosen as "rating" the body reads
                // genre=&dubber=&year=&studio=&news_sort_by=rating&category=&cnt_series=&user_id=…&user_password=….
                sReq = String.format("genre=%s&dubber=%s&year=%s&studio=%s" +
                                "&news_sort_by=%s&category=%s&cnt_series=%s&user_id=%s&user_password=%s",
                        Helper.deladdFavorite.encodeUTF8(genre), Helper.deladdFavorite.encodeUTF8(dubber),
                        Helper.deladdFavorite.encodeUTF8(year), Helper.deladdFavorite.encodeUTF8(studio),
                        Helper.deladdFavorite.encodeUTF8(sort), Helper.deladdFavorite.encodeUTF8(category),
                        Helper.deladdFavorite.encodeUTF8(series), dbLoginId, dbPassword);
                getSearchResult();
            }
        });
        return view;
    }

    @Override
    public void selectedStrings(String strings) {
        currentString = strings;
    }
    public void selectedType(Integer type) {
        if (type == 1) {
            genre = currentString;
            Log.e("Genre", currentString);
        } else if (type == 2) {
            dubber = currentString;
            Log.e("Dubber", currentString);
        }
    }
    public void deletePressed() {}

    /**
     * Hides the form and shows the results frame, then fetches the first page with the unpaged
     * body.
     */
    public void getSearchResult(){
        mSearchParam.setVisibility(View.GONE);
        mSearchResult.setVisibility(View.VISIBLE);
        new FullSearch.AsyncHttpTask().execute(sUrl, sReq);
    }

    public class AsyncHttpTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Page loads show the swipe indicator so the list stays visible; the first search
            // shows the central progress bar.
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
                // The request carries the account password, so it is masked before logging
                Log.e("REQUEST", params[1].replaceAll("user_password=[^&]*", "user_password=***"));
                // Only element 1 of the parser's array is used as the response body; a
                // NullPointerException becomes null, which onPostExecute treats as a failed
                // request.
                return Helper.JSONParse(true, params[0], "POST", params[1])[1];
            } catch (NullPointerException e) {
                return null;
            }
        }

        /**
         * Redraws every row, then calls setLoaded on the adapter.
         */
        public void updateList() {
            adapter.notifyDataSetChanged();
            adapter.setLoaded();
        }

        @Override
        protected void onPostExecute(String result) {
            // The list is the adapter's, so it is parsed into on the UI thread only
            asyncResult = result == null ? 0 : 1;
            // asyncResult is set before parsing because parseResult can lower it to 0; a
            // NullPointerException, such as posts being null when "Anime" is missing, also sets 0
            // and stops paging.
            if (result != null) {
                try {
                    parseResult(result);
                } catch (NullPointerException e) {
                    asyncResult = 0;
                }
            }
            if (getLoader == 1 || getLoader == 2) {
                // Resetting to 0 makes the next search start with the progress bar again.
                getLoader = 0;
            }
            mSwipeRefreshLayout.setRefreshing(false);

            // Both branches make the list visible; rvFirstLoad is only cleared here.
            if (rvFirstLoad == 1) {
                rvFirstLoad = 0;
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            progressBar.setVisibility(View.GONE);

            // Because results accumulate, an empty later page keeps the earlier items shown; only
            // a list that is still empty shows the error view and hides the RecyclerView.
            if (feedItemList.size() > 0) {
                mErrorView.setVisibility(View.GONE);
                updateList();
            } else {
                mErrorView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expects an object with "Status" and "Responce", the latter holding an "Anime" array; items
     * are appended, never replacing earlier ones. A missing "Responce" throws JSONException, which
     * is printed and adds nothing.
     */
    private void parseResult(String result) {
        try {
            JSONObject response = new JSONObject(result);
            JSONObject anime = response.getJSONObject("Responce");
            JSONArray posts = anime.optJSONArray("Anime");
            String status = response.optString("Status");

            AnimeItem item;
            if(feedItemList == null) {feedItemList = new ArrayList<>();}
            // An empty page ends paging by setting asyncResult to 0, though the loop below still
            // runs with no posts.
            if(posts.length() == 0){asyncResult = 0;}
            // optString returns "" for a missing Status, so only the exact string "666" skips the
            // posts and sets asyncResult to 0.
            if(!status.equals("666")) {
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject post = posts.optJSONObject(i);
                    // Image, Information, Rating and their fields are read with get, so one
                    // missing key throws and abandons the rest of the page, keeping items already
                    // added; Id and Title use optString and default to "".
                    JSONObject image = post.getJSONObject("Image");
                    String url = image.getString("Url");
                    JSONObject info = post.getJSONObject("Information");
                    String year = info.getString("Year");
                    String genre = info.getString("Genre");
                    String country = info.getString("Country");
                    String episodes = info.getString("Episodes");
                    String duber = info.getString("Duber");
                    String translator = info.getString("Translator");
                    // Backslash-escaped quotes are unescaped and &ndash; becomes a hyphen before
                    // HTML entities are decoded, so Tom\'s &amp; Jerry becomes Tom's & Jerry.
                    String desc = StringEscapeUtils.unescapeHtml3(info.getString("Description")
                            .replaceAll("\\\\\"", "\"").replaceAll("\\\\'", "'")
                            .replaceAll("&ndash;", "-"));
                    JSONObject rating = post.getJSONObject("Rating");
                    String votes = rating.getString("Votes");
                    String grade = rating.getString("Grade");

                    item = new AnimeItem();
                    item.setId(post.optString("Id"));
                    item.setTitle(post.optString("Title"));
                    // The title gets the same cleaning as the description.
                    item.setTitle(StringEscapeUtils.unescapeHtml3(post.optString("Title").
                            replaceAll("\\\\\"", "\"")
                            .replaceAll("\\\\'", "'").replaceAll("&ndash;", "-")));
                    item.setDescription(desc);
                    item.setGenre(genre);
                    item.setVotes(votes);
                    item.setGrade(grade);
                    item.setThumbnail(url);
                    item.setYear(year);
                    item.setCountry(country);
                    item.setEpisodes(episodes);
                    item.setDuber(duber);
                    item.setTranslator(translator);
                    // Adding to the shared list is enough; onPostExecute calls updateList to
                    // refresh the adapter.
                    feedItemList.add(item);
                }
            } else {asyncResult = 0;}
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
