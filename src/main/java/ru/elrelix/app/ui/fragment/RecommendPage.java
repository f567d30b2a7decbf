/*
 * Shows a list of recommended entries for a category given through newInstance. onCreateView sets
 * up crash reporting and logs a content-view event. It binds an RcmdAdapter to feedItemList and
 * then starts AsyncRecommend. The task parses the response on a background thread, appending to
 * that same list object. onPostExecute then notifies the adapter, so the adapter and the parser
 * must keep sharing one list instance.
 */
package ru.elrelix.app.ui.fragment;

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
import ru.elrelix.app.adapter.RcmdAdapter;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.model.RecommendItem;
import ru.elrelix.app.util.DividerItemDecoration;

public class RecommendPage extends Fragment {
    private int category;
    /**
     * Shared between the adapter and parseRecommend; replacing the object instead of changing it
     * would cut the adapter off from new items.
     */
    private List<RecommendItem> feedItemList = new ArrayList<>();
    private RcmdAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar progressBar;
    RecyclerView mRecyclerView;

    /**
     * Stores the category in the arguments, where onCreateView reads it back with 0 as the
     * default.
     */
    public static RecommendPage newInstance(int category) {
        RecommendPage fragment = new RecommendPage();
        Bundle args = new Bundle();
        args.putInt("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fabric is started only if it is not already running, so a recreated view does not start
        // it twice.
        if(!Fabric.isInitialized())
            Fabric.with(getActivity(), new Crashlytics());
        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("TOP-20", "open"));

        View rootView = inflater.inflate(R.layout.fragment_rcmdpage, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        category = getArguments().getInt("category", 0);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycleview);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);


        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // The field outlives the view, so clearing it before each fetch keeps a recreated view
        // from showing each item twice.
        feedItemList.clear();
        mAdapter = new RcmdAdapter(getActivity(), feedItemList);
        mRecyclerView.setAdapter(mAdapter);



        // execute runs the task on AsyncTask's default serial executor.
        new AsyncRecommend().execute(API.getRecommend(category));
        return rootView;
    }

    private class AsyncRecommend extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            mRecyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            Log.i("INFO", "onPreExecute");
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer result = 0;
            try {
                String url = params[0];
                // Element 1 of the array returned by Helper.JSONParse is taken as the response
                // text. Only a NullPointerException from this call or the parse leads to result 0.
                String responseJSON = Helper.JSONParse(true, url, "GET", null)[1];
                // Set before parsing, so a JSONException caught inside parseRecommend still
                // reports success.
                result = 1;
                parseRecommend(responseJSON);
            } catch (NullPointerException e) {
                result = 0;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On failure the progress bar stays visible and the list stays hidden.
            if (result == 1) {
                progressBar.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
                Log.i("INFO", "success");
            } else {
                Log.e("INFO", "Failed to fetch data!");
            }
        }

        /**
         * Runs on the background thread and appends one RecommendItem per entry of the "Responce"
         * array. It does not clear the list first; onCreateView does that.
         */
        void parseRecommend(String result) {
            try {
                JSONObject response = new JSONObject(result);
                JSONArray posts = response.optJSONArray("Responce");
                if (null == feedItemList) {
                    feedItemList = new ArrayList<>();
                }
                for (int i = 0; i < posts.length(); i++) {
                    RecommendItem item = new RecommendItem();
                    JSONObject post = posts.optJSONObject(i);
                    item.setId(post.optString("Id"));
                    // The entry's TitleRU and Title go into separate fields of the item.
                    item.setRuTitle(post.optString("TitleRU"));
                    item.setTitle(post.optString("Title"));
                    feedItemList.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
