/*
 * Shows a paged feed of posts scraped from a site's HTML, with pull-to-refresh, a retry button and
 * load-more on scroll. Loading has two stages: getTokenAndLoad fetches the start page to pull out
 * a nonce, then LoadContent posts that nonce to an ajax endpoint and turns the returned markup
 * into NewsItems. The fields getLoader, page and asyncResult are state shared by the listeners and
 * the task. getLoader picks the spinner and whether the list is replaced or extended, page sets
 * the request offset, and asyncResult gates further load-more requests. New items reach
 * feedItemList, the list given to the adapter, only in onPostExecute on the UI thread.
 */
package ru.elrelix.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.elrelix.app.R;
import ru.elrelix.app.adapter.NewsAdapter;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.NewsItem;
import ru.elrelix.app.util.RecyclerViewDisabler;

public class News extends Fragment {

    private RecyclerView mRecyclerView;
    private Animation fadeIn;
    private NewsAdapter adapter;
    private Button rButton;
    private String token;
    private RelativeLayout mErrorView;
    /**
     * Added to the RecyclerView when a retry or refresh starts, and removed in onPostExecute or in
     * the token fetch's failure handler.
     */
    private RecyclerView.OnItemTouchListener disabler = new RecyclerViewDisabler();
    private List<NewsItem> feedItemList = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * getLoader is 0 for the first load (progress bar, list kept), 1 for retry or refresh (swipe
     * spinner, list cleared) and 2 for load-more (swipe spinner, items appended). page is a
     * zero-based page index. asyncResult is 1 when the last request returned a document.
     */
    private int result = 1, page = 0, getLoader = 0, rvFirstLoad, asyncResult;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (!Fabric.isInitialized()) {
            Fabric.with(getActivity(), new Crashlytics());
        }
        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("News","open"));
        View rootView = inflater.inflate(R.layout.fragment_news, container, false);

        fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_300);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.adRed);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycleview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mErrorView = (RelativeLayout) rootView.findViewById(R.id.no_connect);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        adapter = new NewsAdapter(getActivity(), feedItemList, mRecyclerView);
        mRecyclerView.setAdapter(adapter);

        rButton = (Button) rootView.findViewById(R.id.rButton);
        rButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry fetches the nonce again before reloading the first page.
                getLoader = 1;
                page = 0;
                mRecyclerView.addOnItemTouchListener(disabler);
                getTokenAndLoad();
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener () {
            @Override
            public void onRefresh() {
                // Refresh skips the token fetch and reuses the nonce from the last one.
                getLoader = 1;
                page = 0;
                mRecyclerView.addOnItemTouchListener(disabler);
                new LoadContent().execute();
            }
        });
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getLoader = 2;
                // page is raised before the check, so it moves on even when no request is started.
                page++;
                if(asyncResult == 1) {
                    new LoadContent().execute();
                }
            }
        });
        getTokenAndLoad();
        return rootView;
    }

    public void getTokenAndLoad() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://portal.example/", new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The ajax endpoint needs the nonce embedded in the start page
                Matcher m = Pattern.compile("et_hb_nonce\":\"(.*?)\"").matcher(responseString);
                // With no match, token keeps its previous value, which is null on the first fetch,
                // and LoadContent then sends an empty string.
                if (m.find()) {
                    token = m.group(1);
                }
                // LoadContent starts only from here, after the start page has been read, so the
                // nonce is in place before the post.
                new LoadContent().execute();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // No LoadContent runs on failure, so the disabler and progress bar are cleared
                // here and the error view is shown.
                mRecyclerView.removeOnItemTouchListener(disabler);
                progressBar.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
            }
        });
    }

    private class LoadContent extends AsyncTask<Void, Void, List<NewsItem>> {

        @Override
        protected void onPreExecute() {
            // Only the first load shows the central progress bar; retry, refresh and load-more
            // show the swipe spinner.
            if(getLoader != 1 && getLoader != 2)
                progressBar.setVisibility(View.VISIBLE);
            else
                mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected List<NewsItem> doInBackground(Void... params) {
            // The posts are collected here and added to the adapter's list on the UI thread
            List<NewsItem> loaded = new ArrayList<>();
            Document doc = null;
            try {
                // Five posts per page: for example page 2 gives offset 10, which asks for posts 11
                // to 15.
                doc = Jsoup.connect("http://portal.example/wp-admin/admin-ajax.php")
                        .data("action", "et_recent_module_add_posts")
                        .data("et_hb_nonce", token == null ? "" : token)
                        .data("category", "27")
                        .data("number", "5")
                        .data("offset", String.valueOf(page * 5))
                        .post();
            } catch (IOException e) {
                // doc stays null, so asyncResult becomes 0 and an empty list is returned.
                e.printStackTrace();
            }
            if (doc != null) {
                asyncResult = 1;
                Elements items = doc.select("div.recent-post");
                if (feedItemList == null) {
                    feedItemList = new ArrayList<NewsItem>();
                }
                for (Element element : items) {
                    try {
                        // Jsoup's first() returns null when nothing matches, so a post without the
                        // image link or img throws NullPointerException, and the empty catch skips
                        // only that post.
                        Element link = element.select("div.et-main-image").select("a[href]").first();
                        String url = link.attr("href");
                        Element img = link.select("img").first();
                        String mWidth = img.attr("width");
                        String mHeight = img.attr("height");
                        // Strips the size suffix from the image URL: width 300 and height 200 turn
                        // "pic-300x200.jpg" into "pic.jpg".
                        String image = img.attr("src").replaceAll(String.format("-%sx%s", mWidth, mHeight), "");
                        // The title comes from the image's alt text, not from the post body.
                        String title = img.attr("alt");
                        NewsItem nitem = new NewsItem();
                        nitem.setTitle(title);
                        nitem.setLink(url);
                        nitem.setPoster(image);
                        loaded.add(nitem);
                    }catch(NullPointerException e){}
                }
            } else
                asyncResult = 0;
            return loaded;
        }

        @Override
        protected void onPostExecute(List<NewsItem> result) {
            super.onPostExecute(result);

            // A retry or refresh starts the list again from the first page
            if (getLoader == 1)
                feedItemList.clear();
            // For the first load and for load-more, the results are appended. A failed request
            // returns an empty list and adds nothing.
            feedItemList.addAll(result);

            if(getLoader == 1 || getLoader == 2) {
                // Resetting getLoader to 0 ends the retry, refresh or load-more mode, and the
                // disabler added for it is removed.
                getLoader = 0;
                mRecyclerView.removeOnItemTouchListener(disabler);
            }
            mSwipeRefreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);

            if (rvFirstLoad == 1) {
                rvFirstLoad = 0;

                mRecyclerView.setVisibility(View.VISIBLE);
            } else
                mRecyclerView.setVisibility(View.VISIBLE);

            // If a failed first load or refresh leaves the list empty, the error view replaces the
            // list. After a failed load-more, the existing items stay on screen.
            if (feedItemList.size() > 0) {
                mErrorView.setVisibility(View.GONE);
                updateList();
            } else {
                mErrorView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
        }

        void updateList() {
            // notifyDataSetChanged redraws from feedItemList, and setLoaded is called after it on
            // each update that leaves items in the list.
            adapter.notifyDataSetChanged();
            adapter.setLoaded();
        }
    }
}
