/*
 * Shows one category of the signed-in account's favourites fetched page by page from the server,
 * with pull-to-refresh and load-on-scroll. The account id and password come from shared
 * preferences and go into each API.favGet request; AsyncHttpTask fetches the body off the UI
 * thread and onPostExecute parses it with parseResult into feedItemList, the list FavAuthAdapter
 * displays. getLoader records which trigger started the current task so the matching indicator is
 * shown and hidden, while page and asyncResult drive paging: page 1 on first load and on refresh,
 * then 2, 3 and onward while responses keep bringing items.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.adapter.FavAuthAdapter;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.AnimeItem;
import ru.elrelix.app.model.FavModel;
import ru.elrelix.app.util.RecyclerViewDisabler;

public class BMAuth extends Fragment {
	RecyclerView mRecyclerView;
	List<FavModel> dbList;
	DBHelper dbHelper;
	RelativeLayout empty;
    private SharedPreferences sp;
    private RecyclerView.LayoutManager mLayoutManager;
	private FavAuthAdapter mAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private SQLiteDatabase db;
	private ProgressBar progressBar;
	private String dbUserId, dbPassword;
	private int category;
	private int rvFirstLoad;
	/**
	 * Attached to the list only between the start of a refresh and the end of its task.
	 */
	private RecyclerView.OnItemTouchListener disabler = new RecyclerViewDisabler();
	private int result = 1;
	/**
	 * Starts at 0, so load-more does nothing until the first response arrives; 1 after a non-empty
	 * page, 0 after an empty, missing or unparseable one.
	 */
	private int asyncResult;
	/**
	 * 0 for the first load, which uses the centre progress bar; 1 for refresh and 2 for load-more,
	 * which use the swipe spinner instead.
	 */
	private int getLoader = 0;
	private List<AnimeItem> feedItemList = new ArrayList<>();
	/**
	 * Next page for load-more; the first load and refresh both request page 1 themselves, so
	 * counting restarts at 2.
	 */
	private int page = 2;
	public static BMAuth newInstance(int category) {
		BMAuth myFragment = new BMAuth();

		Bundle args = new Bundle();
		args.putInt("category", category);
		myFragment.setArguments(args);

		return myFragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_bmpage, container, false);
        sp = getActivity().getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        dbUserId = sp.getString("acc_user", "");
        dbPassword = sp.getString("acc_password", "");
		// The list and page outlive the view, so they are reset when the view is recreated;
		// otherwise the first load would append page 1 after the items already held.
		feedItemList.clear();
		page = 2;
		category = getArguments().getInt("category", 0);
		// ================ Layout ==============================================================
		mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.adRed);
		empty = (RelativeLayout) v.findViewById(R.id.empty);
		mRecyclerView = (RecyclerView) v.findViewById(R.id.recycleview);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);
		mAdapter = new FavAuthAdapter(getActivity(), feedItemList, mRecyclerView, true, true, category);
		mRecyclerView.setAdapter(mAdapter);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		//  ================= Refresh ==========================================================
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getLoader = 1;
				page = 2;
                mRecyclerView.addOnItemTouchListener(disabler);
				feedItemList.clear();
				// Clearing before the request makes the parsed page 1 replace the list instead of
				// joining it.
				new AsyncHttpTask().execute(API.favGet(1, dbUserId, dbPassword));
			}
		});
		//  ================= Load ==========================================================
		mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				getLoader = 2;
				if (asyncResult == 1) {
					// page++ sends the current value and then advances it, e.g. the first scroll
					// asks for page 2 and leaves 3 for the next one.
					new AsyncHttpTask().execute(API.favGet(page++, dbUserId, dbPassword));
				}
			}
		});
		new AsyncHttpTask().execute(API.favGet(1, dbUserId, dbPassword));
		return v;
	}

	private void parseResult(String result){
		try {
			JSONObject response = new JSONObject(result);
			JSONObject anime = response.getJSONObject("Responce");
			// optJSONArray yields null when "Anime" is absent; the length call below then throws
			// NullPointerException, which onPostExecute turns into asyncResult 0.
			JSONArray posts = anime.optJSONArray("Anime");

			if (feedItemList == null) {
				feedItemList = new ArrayList<>();
			}
			// An empty page ends paging by overriding the 1 that onPostExecute set just before
			// this call.
			if(posts.length()==0){
				asyncResult = 0;
			}
			// Items are only appended, never cleared here; a JSONException from a missing field
			// stops the loop, and items parsed before it stay in the list.
			for (int i = 0; i < posts.length(); i++) {
				JSONObject post = posts.optJSONObject(i);
				JSONObject image = post.getJSONObject("Image");
				String url = image.getString("Url");

				JSONObject info = post.getJSONObject("Information");
				String year = info.getString("Year");
				String genre = info.getString("Genre");
				String country = info.getString("Country");
				String episodes = info.getString("Episodes");
				String duber = info.getString("Duber");

				JSONObject rating = post.getJSONObject("Rating");
				String votes = rating.getString("Votes");
				String grade = rating.getString("Grade");

				AnimeItem item = new AnimeItem();
				item.setId(post.optString("Id"));
				item.setTitle(post.optString("Title"));
				// Replaces the title set above: backslash-escaped quotes are unescaped and the
				// en-dash entity becomes a hyphen before HTML 3 entities are decoded.
				item.setTitle(StringEscapeUtils.unescapeHtml3(
						post.optString("Title")
                        .replaceAll("\\\\\"", "\"")
                        .replaceAll("\\\\'", "'")
                        .replaceAll("&ndash;", "-")));
				item.setGenre(genre);
				item.setVotes(votes);
				item.setGrade(grade);
				item.setThumbnail(url);
				item.setYear(year);
				item.setCountry(country);
				item.setEpisodes(episodes);
				item.setDuber(duber);

				feedItemList.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public class AsyncHttpTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute()
		{
			if(getLoader==1||getLoader==2) {
				mSwipeRefreshLayout.setRefreshing(true);
			}else {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		@Override
		protected String doInBackground(String... params) {
			try {
				// A NullPointerException during the request gives null, which onPostExecute counts
				// as a failed page.
				return Helper.JSONParse(true, params[0], "GET", null)[1];
			} catch (NullPointerException p) {
				return null;
			}
		}

		public void updateList() {
			mAdapter.notifyDataSetChanged();
			mAdapter.setLoaded();
		}

		@Override
		protected void onPostExecute(String result) {
			// The list is the adapter's, so it is parsed into on the UI thread only
			asyncResult = result == null ? 0 : 1;
			if (result != null) {
				try {
					parseResult(result);
				} catch (NullPointerException p) {
					asyncResult = 0;
				}
			}
			// Download complete. Lets update UI
			if(getLoader==1||getLoader==2) {
				getLoader = 0;
                mRecyclerView.removeOnItemTouchListener(disabler);
			}
			mSwipeRefreshLayout.setRefreshing(false);
			if(rvFirstLoad ==1) {
				rvFirstLoad = 0;
				mRecyclerView.setVisibility(View.VISIBLE);
			}else {
				mRecyclerView.setVisibility(View.VISIBLE);
			}
			progressBar.setVisibility(View.GONE);
			// With no items at all the list is hidden and the placeholder shown; an empty or
			// failed page after earlier ones keeps those on screen and still notifies the adapter.
			if (feedItemList.size()>0) {
				empty.setVisibility(View.GONE);
				updateList();
			} else {
				empty.setVisibility(View.VISIBLE);
				mRecyclerView.setVisibility(View.GONE);
				Log.e("LOG", "Failed to fetch data!");
			}
		}
	}
}
