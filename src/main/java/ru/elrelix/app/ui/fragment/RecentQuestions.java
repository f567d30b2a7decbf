/*
 * Shows a card listing the recent questions for the item whose "id", "title" and "loginId" come in
 * the fragment arguments. onCreateView reads those arguments, wires clicks for adding a question,
 * showing all questions and opening one question, then starts AsyncHttpTask. The task fetches JSON
 * over GET on a background thread, and parseResult fills RecentQuestionsItemList and nullList
 * there. onPostExecute then reads those shared fields on the UI thread to show the list, or the
 * add-question prompt, or to hide the whole section.
 */
package ru.elrelix.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.adapter.RecentQuestionsAdapter;
import ru.elrelix.app.model.RecentQuestionsItem;
import ru.elrelix.app.ui.activity.QuestionAdd;
import ru.elrelix.app.ui.activity.QuestionPage;
import ru.elrelix.app.ui.activity.QuestionsTitle;
import ru.elrelix.app.view.MediumTextView;

public class RecentQuestions extends Fragment {
    private String id;
    private String title;
    private String loginId;
    /**
     * Set to 1 by parseResult when the response Status matches the checked value; onPostExecute
     * then shows the add-question prompt instead of the list. Nothing in this class sets it back.
     */
    private int nullList;
    private Integer QAPreviewLength;
    private TextView addQuestion;
    private Context context;
    private MediumTextView btnMore;
    private LinearLayout linearLayout;
    private LinearLayout progressBar;
    /**
     * Stays null until the first parseResult call creates it.
     */
    private ArrayList<RecentQuestionsItem> RecentQuestionsItemList = null;
    private ListView lv;
    private RelativeLayout show;
    private CardView cardView;
    private View v;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_recent_question, null);
        context = getActivity();
        final Bundle bundle = this.getArguments();
        // getArguments must not be null here; each key read may be null, and a null id skips the
        // request below.
        id = bundle.getString("id");
        title = bundle.getString("title");
        loginId = bundle.getString("loginId");
        btnMore = (MediumTextView) v.findViewById(R.id.btnMore);
        addQuestion = (TextView) v.findViewById(R.id.addQuestion);
        linearLayout = (LinearLayout) v.findViewById(R.id.linearLayout);
        progressBar = (LinearLayout) v.findViewById(R.id.loadLayout);
        cardView = (CardView)v.findViewById(R.id.CardView);
        cardView.setPreventCornerOverlap(false);


        addQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // An empty loginId shows the auth toast instead of opening QuestionAdd;
                    // loginId must not be null or isEmpty throws.
                    if(!loginId.isEmpty()){
                        Intent intent = new Intent(context, QuestionAdd.class);
                        intent.putExtra("title", title);
                        // The request goes through the host activity with request code 1, so the
                        // result reaches the activity's onActivityResult rather than this
                        // fragment's.
                        intent.putExtra("id", id);
                        ((Activity) context).startActivityForResult(intent, 1);
                    }else {
                        Toast.makeText(context, R.string.error_need_auth, Toast.LENGTH_SHORT).show();
                    }
            }
        });
        lv = (ListView)v.findViewById(R.id.listView);
        show = (RelativeLayout) v.findViewById(R.id.showAllComments);
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QuestionsTitle.class);
                intent.putExtra("id", String.valueOf(id));
                intent.putExtra("title", title);
                startActivity(intent);
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> a, final View v, final int position, final long id) {
                final RecentQuestionsItem item = (RecentQuestionsItem) lv.getItemAtPosition(position);
                final Intent intent = new Intent(context, QuestionPage.class);
                intent.putExtra("id", item.getId());
                // The qualified name is needed because the listener's own id parameter (the row
                // id) hides the field.
                intent.putExtra("aId", RecentQuestions.this.id);
                intent.putExtra("aTitle", title);
                context.startActivity(intent);
            }
        });



        // With no id no task runs, so onPreExecute never hides the content and the views keep
        // their layout defaults.
        if (id != null) {
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // waiting on the default serial executor.
            new AsyncHttpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, API.getRecentQuestions(id));
        } else {
            Log.e("feed", "empty data");
        }
        return v;
    }
    private class AsyncHttpTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            // Content and list stay hidden until onPostExecute decides what to show.
            linearLayout.setVisibility(View.GONE);
            lv.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            Log.i("INFO", "onPreExecute");
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer result = 0;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                urlConnection.setRequestMethod("GET");
                // getResponseCode sends the request; any status other than 200 leaves result at 0.
                int statusCode = urlConnection.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        // readLine drops line breaks, so the lines are joined without them, which
                        // does not change the parsed JSON.
                        response.append(line);
                    }
                    r.close();
                    // Runs on the background thread and writes RecentQuestionsItemList and
                    // nullList, which onPostExecute reads after this method returns.
                    parseResult(response.toString());
                    // Set after parseResult returns; parseResult catches its own JSONException, so
                    // bad JSON in a 200 response still yields 1.
                    result = 1;
                    Log.e("URL", response.toString());
                } else {
                    result = 0;
                }
            } catch (Exception e) {
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressBar.setVisibility(View.GONE);
            try {
                // 1 means a 200 response was read, and the list or the prompt is shown. Any other
                // value hides the section.
                if (result == 1) {
                    if (nullList != 1) {
                    RecentQuestionsAdapter arrayAdapter = new RecentQuestionsAdapter(context, RecentQuestionsItemList);
                    lv.setVisibility(View.VISIBLE);
                    lv.setAdapter(arrayAdapter);
                     // Must follow setAdapter because fitListViewHeight measures the rows through
                     // the adapter and returns early without one.
                     fitListViewHeight(lv);
                    } else {
                        Log.e("nullList", "true");
                        lv.setVisibility(View.GONE);
                        addQuestion.setVisibility(View.VISIBLE);
                    }
                    Log.i("INFO", "success");
                    linearLayout.setVisibility(View.VISIBLE);
                } else {
                    Log.e("INFO", "Failed to fetch data!");
                    linearLayout.setVisibility(View.GONE);
                }
            } catch (NullPointerException NPE){
            }
        }
    }
    /**
     * Parses the "Responce" array and the "Status" string into RecentQuestionsItemList, or sets
     * nullList when Status matches the checked value.
     */
    private void parseResult(String result) {
        try {
            JSONObject response = new JSONObject(result);
            JSONArray posts = response.optJSONArray("Responce");
            String statusRequest = response.optString("Status");
             // The list is created once and filled again on each call, so a view made again
             // shows each item once.
             if (null == RecentQuestionsItemList) {
                 RecentQuestionsItemList = new ArrayList<>();
             }
             RecentQuestionsItemList.clear();
            Log.e("Qst", "check done: null == RecentQuestionsItemList");
             // optString returns an empty string for a missing key rather than null, so this
             // equals call does not throw when Status is missing.
             if (!statusRequest.equals("666")) {
                 for (int i = 0; i < posts.length(); i++) {
                     JSONObject post = posts.optJSONObject(i);
                     RecentQuestionsItem item = new RecentQuestionsItem();
                     item.setId(post.optString("Id"));
                     item.setQuestion(post.optString("Title"));
                     item.setAnswers(post.optString("Answers"));
                     // optInt gives 0 when Status is missing or not a number.
                     item.setStatus(post.optInt("Status"));
                     RecentQuestionsItemList.add(item);
                 }
             } else nullList = 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the list's height to the sum of all its rows, so it shows every row in full instead of
     * scrolling inside itself. For example, 3 rows of 100 px with a 2 px divider give 300 + 2 × 2
     * = 304 px.
     */
    public static void fitListViewHeight(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            return;
        }
        //sum the measured heights of all items
        int totalHeight = 0;
        for (int i = 0; i < myListAdapter.getCount(); i++) {
            View listItem = myListAdapter.getView(i, null, myListView);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        //set the list view height to fit all items and dividers
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // There is one divider between each pair of rows, hence count − 1 dividers.
        params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
        myListView.setLayoutParams(params);
        // print total height of the items on log
        Log.i("height of listItem:", String.valueOf(totalHeight));
    }

}
