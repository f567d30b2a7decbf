/*
 * Lists questions from a JSON API with pull-to-refresh, a retry button and load-more. It can first
 * submit a new question passed in through the fragment arguments. When the arguments carry a
 * non-empty title and question, askService posts them as a form with the saved account cookie and
 * then reloads page 1; otherwise AsyncHttpTask loads page 1 directly. AsyncHttpTask fetches a
 * page, parseResult turns its "Responce" array into QuestionItems in feedItemList, the list given
 * to the adapter, and onPostExecute shows either the list or the empty view. getLoader, page and
 * asyncResult are shared by listeners and tasks: the load mode, the next page number and whether
 * load-more may run.
 */
package ru.elrelix.app.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import ru.elrelix.app.adapter.QuestionAdapter;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.QuestionItem;
import ru.elrelix.app.util.RecyclerViewDisabler;

public class Questions extends Fragment {

    RecyclerView mRecyclerView;
    RelativeLayout empty;
    private QuestionAdapter mAdapter;
    /**
     * asyncResult is set to 1 when a response arrives, then to 0 for an empty page or a response
     * without the array. Load-more runs only while it is 1.
     */
    private int rvFirstLoad,asyncResult;
    private String qTitle, qMessage, dbLoginId, dbPassword,animeId;
    private boolean qAdd;
    private Button rButton;
    private SharedPreferences sp;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.OnItemTouchListener disabler = new RecyclerViewDisabler();
    private ProgressBar progressBar;
    /**
     * getLoader is 0 for the first load, 1 for retry, refresh or reload after posting, and 2 for
     * load-more. Only mode 2 appends; the others replace the list.
     */
    private int getLoader = 0;
    private List<QuestionItem> feedItemList = new ArrayList<QuestionItem>();
    /**
     * The next page for load-more. It starts at 2 because page 1 is fetched on open, retry and
     * refresh.
     */
    private  int page = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_question, container, false);

        if (!Fabric.isInitialized()) {
            Fabric.with(getActivity(), new Crashlytics());
        }
        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Questions","all questions"));

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            animeId = bundle.getString("anime");
            qTitle = bundle.getString("title");
            qMessage = bundle.getString("question");
            // A question is posted only when both title and text are non-empty.
            if(!qTitle.isEmpty() && !qMessage.isEmpty())
                qAdd = true;
        }

        sp = getActivity().getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        // The saved credentials default to empty strings and are sent as cookies in askService.
        dbLoginId = sp.getString("acc_user","");
        dbPassword = sp.getString("acc_password","");

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.adRed);
        empty = (RelativeLayout) rootView.findViewById(R.id.no_connect);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycleview);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new QuestionAdapter(getActivity(), feedItemList, mRecyclerView,true);
        mRecyclerView.setAdapter(mAdapter);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

        rButton = (Button) rootView.findViewById(R.id.rButton);
        rButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLoader = 1;
                // Retry and refresh reload page 1, so the next load-more asks for page 2 again.
                page = 2;
                mRecyclerView.addOnItemTouchListener(disabler);

                new AsyncHttpTask().execute(API.getQuestions(1));
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener () {
            @Override
            public void onRefresh() {
                getLoader = 1;
                page = 2;
                mRecyclerView.addOnItemTouchListener(disabler);
                new AsyncHttpTask().execute(API.getQuestions(1));
            }
        });
        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getLoader = 2;
                if(asyncResult == 1) {
                    // page++ is a post-increment: the first load-more requests page 2, and page
                    // then becomes 3.
                    new AsyncHttpTask().execute(API.getQuestions(page++));
                }
            }
        });

        if (qAdd){
            // Cleared at once so the question is posted only on this first view creation.
            qAdd = false;
            String post;
            try {
                // Title and text are form-encoded, so "a b" becomes "a+b"; animeId is inserted as
                // it is.
                post = String.format("title=%s&myquestion=%s&quest=1&news_id=%s",
                        URLEncoder.encode(qTitle, "UTF-8"), URLEncoder.encode(qMessage, "UTF-8"), animeId);
            } catch (UnsupportedEncodingException e) {
                post = String.format("title=%s&myquestion=%s&quest=1&news_id=%s",qTitle,qMessage,animeId);
            }
            // askService reloads page 1 itself once the post finishes, so no load is started here.
            new askService().execute(API.addQuestion(),post);
        } else {
            new AsyncHttpTask().execute(API.getQuestions(1));
        }
        return rootView;
    }

    private void parseResult(String result) {
        try {
            JSONObject response = new JSONObject(result);
            // optJSONArray returns null when the key is missing or not an array. The length() call
            // below then throws NullPointerException, which onPostExecute catches.
            JSONArray array = response.optJSONArray("Responce");
            if (feedItemList == null) {
                feedItemList = new ArrayList<>();
            }
            if (array.length() == 0) {
                // An empty page marks the end of the data and stops load-more.
                asyncResult = 0;
            }
            for (int i = 0; i < array.length(); i++) {
                String attachId = null, attachName = null;
                JSONObject post = array.optJSONObject(i);
                // getJSONObject and getString throw JSONException on a missing key, which ends the
                // loop. Items added before the bad one stay in the list.
                JSONObject user = post.getJSONObject("User");
                String userName = user.getString("Name");
                String userAvatar = user.getString("Avatar");
                JSONObject info = post.getJSONObject("Info");
                String date = info.getString("Date");
                Integer answers = info.getInt("Answers");
                Integer status = info.getInt("Status");
                Integer attached = post.getInt("Attached");
                // The Attach object is read only when Attached is 1; otherwise attachId and
                // attachName stay null.
                if (attached == 1){
                    JSONObject attach = post.getJSONObject("Attach");
                    attachId = attach.getString("Id");
                    attachName = attach.getString("Name");
                }
                QuestionItem item = new QuestionItem();
                // optString yields an empty string for a missing Id, Title or Content instead of
                // throwing.
                item.setId(post.optString("Id"));
                item.setTitle(post.optString("Title"));
                item.setContent(post.optString("Content"));
                item.setUserName(userName);
                item.setUserAvatar(userAvatar);
                item.setDate(date);
                item.setAnswers(answers);
                item.setStatus(status);
                item.setAttached(attached);
                item.setAttachId(attachId);
                item.setAttachName(attachName);
                feedItemList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class AsyncHttpTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            if(getLoader != 1 && getLoader != 2)
                progressBar.setVisibility(View.VISIBLE);
            else
                mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Log.e("URL",params[0]);
                // Uses element 1 of the array returned by Helper.JSONParse as the body. A
                // NullPointerException becomes a null result, which onPostExecute treats as a
                // failure.
                return Helper.JSONParse(true,params[0],"GET",null)[1];
            } catch (NullPointerException e) {
                return null;
            }
        }

        public void updateList() {
            mAdapter.notifyDataSetChanged();
            mAdapter.setLoaded();
        }

        @Override
        protected void onPostExecute(String result) {
            // The list is the adapter's, so it changes on the UI thread only
            asyncResult = result == null ? 0 : 1;
            // On a null result the list is left as it was.
            if (result != null) {
                // Only load-more keeps the old items; the first load and all reloads replace them
                // with the new page.
                if(getLoader != 2) {
                    feedItemList.clear();
                }
                try {
                    parseResult(result);
                } catch (NullPointerException e) {
                    // Reached when the response lacks the array. For a reload the list was already
                    // cleared, so the empty view is shown.
                    asyncResult = 0;
                }
            }
            if(getLoader == 1 || getLoader == 2) {
                getLoader = 0;
                mRecyclerView.removeOnItemTouchListener(disabler);
            }
            mSwipeRefreshLayout.setRefreshing(false);
            if (rvFirstLoad == 1) {
                rvFirstLoad = 0;
                mRecyclerView.setVisibility(View.VISIBLE);
            } else
                mRecyclerView.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.GONE);
            // An empty list, whether from a failed first load or an empty page, hides the
            // RecyclerView behind the empty view.
            if (feedItemList.size() > 0) {
                empty.setVisibility(View.GONE);
                updateList();
            } else {
                empty.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                Log.e("LOG", "Failed to fetch data!");
            }
        }
    }

    private class askService extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // Stays 0 unless the server answers HTTP 200.
            Integer result = 0;
            try {
                URL url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                // The session cookie is built from the saved account id and password.
                urlConnection.setRequestProperty("Cookie", "dle_user_id=" + dbLoginId + "; dle_password=" + dbPassword + ";");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                // params[1] is the form body built in onCreateView, sent as UTF-8 to match the
                // Content-Type.
                os.write(params[1].getBytes("UTF-8"));
                os.close();
                int responseCode = urlConnection.getResponseCode();
                // Only HTTP 200 counts as success. The body is read and logged but not parsed.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        response.append(line);
                    }
                    r.close();
                    result = 1;
                    Log.i("URL", response.toString());
                }
                urlConnection.disconnect();
            } catch (Exception e) {
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A failed post shows a toast, but the list is reloaded in either case.
            if (result != 1)
                Toast.makeText(mRecyclerView.getContext(), R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
            // Runs the reload in refresh mode: swipe spinner, touches disabled, list replaced by
            // page 1 and page reset for load-more.
            getLoader = 1;
            page = 2;
            mRecyclerView.addOnItemTouchListener(disabler);
            new AsyncHttpTask().execute(API.getQuestions(1));
        }

    }
}
