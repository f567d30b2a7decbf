/*
 * Shows one category of locally stored favourites from DBHelper, ten rows at a time, with
 * pull-to-refresh and load-on-scroll. onCreateView reads the first slice synchronously, hands that
 * list to FavAdapter, and registers two listeners that each start an AsyncHttpTask; the task
 * queries the next slice off the UI thread and appends it in onPostExecute. OFFSET and result are
 * shared between the listeners and the task: OFFSET picks the slice, and result turns to 0 after
 * an empty slice so later scroll events stop asking for more until a refresh resets it.
 */
package ru.elrelix.app.ui.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.elrelix.app.R;
import ru.elrelix.app.adapter.FavAdapter;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.FavModel;

public class BM extends Fragment {
    RecyclerView mRecyclerView;
    List<FavModel> dbList;
    DBHelper dbHelper;
    RelativeLayout empty;
    private RecyclerView.LayoutManager mLayoutManager;
    private FavAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SQLiteDatabase db;
    private ProgressBar progressBar;
    private int category;
    /**
     * Size of each slice passed to getDataFromDB together with OFFSET; after two scroll loads
     * OFFSET is 0 + 10 + 10 = 20.
     */
    private static final Integer LIMIT = 10;
    private Integer OFFSET = 0;
    /**
     * 1 while the last query returned rows; 0 blocks load-more until a refresh sets it back to 1.
     */
    private int result = 1;

    /**
     * The category travels in the arguments Bundle, so onCreateView reads it from there and it
     * survives the system recreating the fragment.
     */
    public static BM newInstance(int category) {
        BM myFragment = new BM();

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

        // ================ Layout ==============================================================
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.adRed);
        // ====================== ProgressBar ===================================================
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE); //hides the progressbar
        empty = (RelativeLayout) v.findViewById(R.id.empty);
        // ================ Data ================================================================
        category = getArguments().getInt("category", 0);
        dbHelper = new DBHelper(getActivity());
        db = dbHelper.getWritableDatabase();
        dbList = new ArrayList<>();
        // Reset here because the view can be created again for the same fragment instance, and a
        // leftover OFFSET would make the next scroll load start past the first slices.
        OFFSET = 0;
        result = 1;
        // The first slice is read on the UI thread at offset 0; it replaces the list created just
        // above, and this returned list is the one the adapter and later loads share.
        dbList = dbHelper.getDataFromDB(db, category, LIMIT, 0);
        // ================ List View ===========================================================
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycleview);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // ===================== Adapter ========================================================
        mAdapter = new FavAdapter(getActivity(), dbList, category, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        // Only this initial read decides whether the empty placeholder is shown.
        if (mAdapter.getItemCount()==0){
            empty.setVisibility(View.VISIBLE);
        }
        //  ================= Refresh ==========================================================
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts at offset 0 and clears the shared list so the task's rows
                // replace the old ones instead of following them; the swipe gesture itself turns
                // the spinner on.
                OFFSET = 0;
                result = 1;
                dbList.clear();
                new AsyncHttpTask().execute();
            }
        });
        //  ================= Load ==========================================================
        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With result 0 the last slice was empty, so further scrolling does nothing;
                // otherwise the offset moves one page forward, e.g. from 0 to 10, before the query
                // runs.
                if (result == 1) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    OFFSET = OFFSET + LIMIT;
                    new AsyncHttpTask().execute();
                }
            }
        });
        return v;
    }
    public class AsyncHttpTask extends AsyncTask<String, Void, Integer> {
        private List<FavModel> loaded;
        @Override
        protected Integer doInBackground(String... params) {
            // Runs on a background thread and reads OFFSET as it is at that moment; an empty slice
            // marks the end of the data for onLoadMore.
            loaded = dbHelper.getDataFromDB(db, category, LIMIT, OFFSET);
            if (loaded.size() == 0) result = 0;
            else result = 1; // Set his to 1 for success and 0 for failure
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The list is the adapter's, so it changes on the UI thread only
            dbList.addAll(loaded);
            mSwipeRefreshLayout.setRefreshing(false);
            mAdapter.notifyDataSetChanged();
            // Told after notifyDataSetChanged, so the adapter learns the requested load finished
            // only once the new rows are announced.
            mAdapter.setLoaded();
        }
    }
}
