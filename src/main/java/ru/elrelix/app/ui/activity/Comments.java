/*
 * Shows one post's comments page by page and lets a signed-in user add, edit and delete them. On
 * creation a getPagesCount task fetches the page total into allPage, then an AsyncHttpTask loads
 * that last page into feedItemList, the list the CommentAdapter renders. The navigation buttons,
 * the page dialog and the adapter's load-more hook all change the shared page counter and start
 * another AsyncHttpTask, and int flags tell its onPostExecute how to scroll and whether more pages
 * may load. sendComment, editComment and delComment call the server with a cookie built from the
 * stored login and, on success, reload the last page.
 */
package ru.elrelix.app.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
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
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.adapter.CommentAdapter;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.CommentItem;
import ru.elrelix.app.util.DividerItemDecoration;
import ru.elrelix.app.util.RecyclerViewDisabler;
import ru.elrelix.app.view.MediumTextView;

/**
 * Receives edit and delete actions from CommentAdapter through the callback interface it
 * implements; the inner tasks read and write this activity's fields.
 */
public class Comments extends ActionBarActivity implements CommentAdapter.EditPlayerAdapterCallback {


    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private CardView controlPages;
    private ProgressBar toolbarProgressBar;
    private CommentAdapter adapter;

    /**
     * 1-based number of the page last requested; load-more raises it, so after scrolling it names
     * the highest page appended, not the first one on screen.
     */
    private  int page;
    /**
     * Page total as text, assigned only inside getPagesCount; it is null until that task's
     * background work finishes, and every parse of it below depends on that.
     */
    private String allPage;

    private SharedPreferences sp;
    /**
     * Post id from the launching intent's "id" extra, used in the page-count and page URLs and
     * sent as post_id with a new comment.
     */
    private String id;
    /**
     * An empty stored login hides the send panel in onCreate.
     */
    private String userUsername;
    /**
     * userId and userPassword form the cookie of the send, edit and delete requests.
     */
    private String userId;
    private String userPassword;
    private String userAvatar;
    private EditText mEditText;
    private ImageView sendButton;
    /**
     * 1 lets onLoadMore fetch the next page; parseResult sets 0 on a "666" status, and each
     * navigation action sets it back to 1.
     */
    private int firstError;
    private String TAG;
    /**
     * 1 asks the next successful load to jump to the first row; onPostExecute then resets it to 0.
     */
    private int scrollToTop;

    /**
     * Touch listener that AsyncHttpTask detaches from the list when a load-more fetch completes.
     */
    private RecyclerView.OnItemTouchListener disabler;
    private RelativeLayout sendMsgPanel;

    private Toolbar toolbar;
    private MediumTextView toolbarTitle;
    private MediumTextView pageNumber;

    private Button nextButton;
    private Button backButton;

    private Button toStartButton;
    private Button toEndButton;
    /**
     * 1 until the first AsyncHttpTask completes; during that first load the full-screen progress
     * bar from getPagesCount is showing instead of the toolbar spinner.
     */
    private int firstLoad;
    /**
     * Set to 2 by a "666" status; onPostExecute reads it together with firstLoad when a load
     * fails.
     */
    private int sResult;

    /**
     * The same list object is handed to the adapter, so clearing or appending here changes what it
     * shows once notifyDataSetChanged runs.
     */
    private List<CommentItem> feedItemList = new ArrayList<CommentItem>();
    /**
     * Kept in a field so onPostExecute can scroll to the top with an offset.
     */
    private final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    /**
     * true asks the next successful load to scroll to the last row; set at start and before each
     * reload that follows a send, edit or delete.
     */
    private boolean firstOpenComments;

    /**
     * 2 marks a fetch started by load-more, 0 any other.
     */
    private int getLoader;
    String[] data = new String[3];

    private View lineActionBar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_comments);


        // Crashlytics is registered once per process; later openings of this screen skip it.
        if (!Fabric.isInitialized()) { Fabric.with(this, new Crashlytics()); }


        lineActionBar = findViewById(R.id.lineActionBar);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
          lineActionBar.setVisibility(View.GONE);
        }

        disabler = new RecyclerViewDisabler();
        getLoader = 0;

        // Each missing key reads as an empty string.
        sp = getSharedPreferences(ConstHelper.PREFS_NAME, MODE_PRIVATE);
        userUsername = sp.getString("acc_login", "");
        userId = sp.getString("acc_user", "");
        userPassword = sp.getString("acc_password", "");
        userAvatar = sp.getString("acc_avatar", "");


        recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(this));


        adapter = new CommentAdapter(this, feedItemList, recyclerView);
        // The callback routes the adapter's edit and delete actions to editPressed and
        // deletePressed.
        adapter.setCallback(this);
        recyclerView.setAdapter(adapter);

        controlPages = (CardView) findViewById(R.id.CardView);
        pageNumber = (MediumTextView) findViewById(R.id.pageNumber);
        nextButton = (Button) findViewById(R.id.nextButton);
        backButton = (Button) findViewById(R.id.backButton);

        toStartButton = (Button) findViewById(R.id.toStartButton);
        toEndButton = (Button) findViewById(R.id.toEndButton);


        sendMsgPanel = (RelativeLayout) findViewById(R.id.sendMsgPanel);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        toolbarProgressBar = (ProgressBar) findViewById(R.id.toolbarProgressBar);

        // With no stored login the input panel is hidden, so the send button cannot be reached.
        if(userUsername.equals("")){
            sendMsgPanel.setVisibility(View.GONE);
        }

        mEditText = (EditText) findViewById(R.id.editText);
        sendButton = (ImageView) findViewById(R.id.send);

        toolbar = (Toolbar)findViewById(R.id.activity_main_toolbar);
        toolbarTitle = (MediumTextView) toolbar.findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        // The back arrow is tinted with the theme's accent color; SRC_ATOP keeps the arrow's shape
        // and replaces its color.
        upArrow.setColorFilter(getResources().getColor(ThemeHelper.getAccentColor(this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        toolbarTitle.setText("Комментарии");

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                    String comment = mEditText.getText().toString();
                    // Comments under 4 characters are refused locally, e.g. "abc" shows an alert
                    // and sends nothing; the text is not trimmed, so four spaces pass.
                    if (comment.length() < 4) {
                        Helper.Alert(getString(R.string.error), getString(R.string.error_comment_lenght), Comments.this);
                    } else {

                        // Parameters are, in order, the URL, the post id, the text and the login,
                        // matching params[0] to params[3] in sendComment.
                        new sendComment().execute(API.addComment(), id, comment, userUsername);

                    }

            }
        });




        // Tapping the page label opens a dialog to jump to any page from 1 to allPage.
        pageNumber.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                AlertDialog.Builder builder = new AlertDialog.Builder(Comments.this);
                builder.setTitle(R.string.goto_page);

                LayoutInflater inflater = getLayoutInflater();
                final View view=inflater.inflate(R.layout.dialog_page, null);

                // The prompt shows the page total; the field starts with the current page and the
                // cursor at its end.
                String enterPage = getResources().getString(R.string.enter_page, allPage);
                TextView tv = (TextView) view.findViewById(R.id.textView);
                final EditText et = (EditText) view.findViewById(R.id.editText);

                tv.setText(enterPage);

                et.setText(String.valueOf(page));
                et.setSelection(et.getText().length());
                // Posted rather than run now, so it runs after builder.show() below has displayed
                // the dialog.
                et.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager)
                                               getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });

                builder.setView(view)
                        .setCancelable(true)
                        .setPositiveButton("ОК",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Load-more is re-enabled even if the entered page turns
                                        // out invalid.
                                        firstError = 1;
                                        Integer enterPage = et.getText().length() == 0 ? 0 : Integer.valueOf(et.getText().toString());
                                        // An empty entry counts as page 0, which is not found.
                                        // Integer.valueOf throws on an unset allPage, so this
                                        // relies on getPagesCount having finished.
                                        if(enterPage >= 1 && enterPage <= Integer.valueOf(allPage)) {
                                            // The list is cleared before the fetch, so the chosen
                                            // page replaces what was shown instead of being
                                            // appended.
                                            feedItemList.clear();
                                            // Example: with allPage "12", entering 7 sets page to
                                            // 7 and loads only that page; entering 13 or 0 shows
                                            // the not-found toast and keeps the current page.
                                            page = Integer.valueOf(et.getText().toString());
                                          new AsyncHttpTask().execute(API.getComments(id, page));
                                        }else{
                                            Toast.makeText(getApplicationContext(),R.string.error_page_not_found, Toast.LENGTH_SHORT).show();
                                        }


                                    }
                                });

                builder.setView(view).setCancelable(true)
                    .setNegativeButton("Отмена",
                     new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                       dialog.cancel();

                        }
                     });

                builder.show();

            }
        });


        // Jumps to page 1 and shows its first row; the label is set here at once and again by
        // onPostExecute on success.
        toStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                feedItemList.clear();
                firstError = 1;
                scrollToTop = 1;
                page = 1;
                new AsyncHttpTask().execute(API.getComments(id, 1));
                pageNumber.setText(String.valueOf(1));
            }
        });

        // Jumps to the last page as counted by getPagesCount when the screen opened, then shows
        // its first row.
        toEndButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                feedItemList.clear();
                firstError = 1;
                scrollToTop = 1;
                page = Integer.parseInt(allPage);
                new AsyncHttpTask().execute(API.getComments(id, page));
            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                firstError = 1;
                // The page is lowered first and restored if it drops below 1: on page 1 it goes to
                // 0, the check fails, and it returns to 1 with nothing loaded.
                page--;
                scrollToTop = 1;

                if(page >= 1) {
                    feedItemList.clear();
                    new AsyncHttpTask().execute(API.getComments(id, page));
                }else{
                    page++;
                }

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                firstError = 1;
                // Same pattern upward: with allPage "5" and page 5, page becomes 6, fails the
                // check, returns to 5 and a toast reports no more comments.
                page++;
                scrollToTop = 1;
                if(page <= Integer.valueOf(allPage)) {

                    feedItemList.clear();
                    new AsyncHttpTask().execute(API.getComments(id, page));

                }else{
                    page--;
                    Toast.makeText(getApplicationContext(),R.string.error_comments_not_found, Toast.LENGTH_SHORT).show();
                }

            }
        });


        // The listeners read the id field only when they run, so it can be set after them;
        // getPagesCount below needs it already set to build its URL.
        Bundle extras = getIntent().getExtras();
        id = extras.getString("id");

        // Called by the adapter; unlike the buttons it does not clear the list, so the next page
        // is appended below the current rows.
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                    // getLoader is marked even when firstError blocks the fetch, so it stays 2
                    // until a later AsyncHttpTask completes.
                    getLoader = 2;
                if(firstError == 1) {

                    // Example: after page 5 loads, load-more requests page 6; if the reply has
                    // status "666", parseResult sets page back to 5 and firstError to 0, so
                    // further load-more calls fetch nothing.
                    page++;
                    new AsyncHttpTask().execute(API.getComments(id, page));
                }

            }
        });



        // Starts the chain: page count first, then the comments of the last page.
        new getPagesCount().execute(API.getComPages(id));

        // These are set before either task's onPostExecute runs, because that callback is queued
        // on the main thread until onCreate returns.
        firstLoad = 1;
        firstError = 1;
        firstOpenComments = true;


    }

    /**
     * Opens a dialog prefilled with the comment's text; confirming posts the new text for comId
     * through editComment, whose success reloads the last page.
     */
    public void editAlert(final Integer comId, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Comments.this);
        alertDialog.setTitle(R.string.edit);

        LayoutInflater inflater = getLayoutInflater();
        View alertDialogView = inflater.inflate(R.layout.dialog_edit_comment, null);
        alertDialog.setView(alertDialogView);

        // This local field shadows the activity's mEditText, so the send box is untouched by the
        // dialog.
        final EditText mEditText = (EditText) alertDialogView.findViewById(R.id.editText);
        mEditText.setText(message);

        alertDialog.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                 String comment = mEditText.getText().toString();

                 // Set before the request so the reload after a successful edit ends scrolled to
                 // the last row.
                 firstOpenComments = true;

               new editComment().execute(API.editComment(), String.valueOf(comId), comment);

                dialog.cancel();
            }
        });


        alertDialog.show();
    }


    @Override
    public void editPressed(Integer id, String message) {
        editAlert(id, message);
    }

    /**
     * The deletion is a GET to the URL built from the comment id and the fixed second argument
     * shown; on success delComment reloads the last page, scrolled to its end.
     */
    @Override
    public void deletePressed(String id) {

        firstOpenComments = true;
        new delComment().execute(API.delComment(id, "USER_HASH_PLACEHOLDER"));
    }


    /**
     * Closes the soft keyboard using the window token of the given view.
     */
    public void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }


    /**
     * Fetches one page of comments by GET and appends them to feedItemList; onPostExecute then
     * updates the page label, adapter, spinners and scroll position according to the shared flags.
     */
    public class AsyncHttpTask extends AsyncTask<String, Void, Integer> {

        /**
         * Each run sets asyncResult to 1 or 0; response holds the raw reply until onPostExecute
         * parses it.
         */
        private int asyncResult;
        private String response;

        @Override
        protected void onPreExecute() {
            // Of the page fetches, only load-more requests made after the first load show the
            // small toolbar spinner.
            if(getLoader == 2 && firstLoad == 0) {
                toolbarProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {

            try{

                Log.e("URL", params[0]);
                response = Helper.JSONParse(true, params[0], "GET", null)[1];
                // asyncResult is set to 1 for any reply, so a reply with status "666" still counts
                // as success; only a NullPointerException here or during parsing gives 0. The
                // reply is parsed in onPostExecute, on the main thread that reads the list.
                asyncResult = 1;

            }catch(NullPointerException e){
                asyncResult = 0;
            }

            return asyncResult;
        }

        /**
         * Refreshes the adapter from the shared list and calls its setLoaded; used only after a
         * successful parse.
         */
        public void updateList() {
            adapter.notifyDataSetChanged();
            adapter.setLoaded();
        }

        @Override
        protected void onPostExecute(Integer result){

            if(result == 1) {
                try {
                    parseResult(response);
                } catch (NullPointerException e) {
                    result = 0;
                }
            }

            // A load-more fetch ends here whatever its result: the marker resets and the disabler
            // touch listener is detached from the list.
            if(getLoader == 2){
                getLoader = 0;
                recyclerView.removeOnItemTouchListener(disabler);
            }

            // Whatever the outcome, the page controls and list become visible and both spinners
            // are hidden; a failure below may hide the list again.
            controlPages.setVisibility(View.VISIBLE);

            recyclerView.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.GONE);
            toolbarProgressBar.setVisibility(View.GONE);

            if(result == 1){
                pageNumber.setText(String.valueOf(page));
                updateList();
                // The jump to the top is applied before the bottom scroll, so when both flags are
                // set the list ends at its last row.
                if(scrollToTop == 1){
                    linearLayoutManager.scrollToPositionWithOffset(0, 0);
                    scrollToTop = 0;
                }
                if(firstOpenComments) {

                    // After the first load, or a reload following a send, edit or delete, the list
                    // opens at its last row.
                    recyclerView.scrollToPosition(feedItemList.size()-1);
                    firstOpenComments = false;
                }
            }else{
                // On failure the list is hidden and firstLoad cleared, except when sResult is 2
                // during the first load, which leaves the views as they are.
                if(sResult == 2 && firstLoad == 1){

                }else{
                    if (result == 0) {

                        firstLoad = 0;
                        recyclerView.setVisibility(View.GONE);
                        Log.e(TAG, "Failed to fetch data!");
                    }
                }
            }

            // Cleared after every run, so only the first AsyncHttpTask sees firstLoad as 1.
            firstLoad = 0;
        }

        /**
         * Reads "Status" and the "Responce" array. A "666" status appends nothing, turns off
         * load-more and, for a load-more fetch, undoes its page increment; any other status
         * appends one CommentItem per array entry in reply order.
         */
        private void parseResult(String result) {
            try {

                JSONObject response = new JSONObject(result);
                JSONArray posts = response.optJSONArray("Responce");

                String status = response.optString("Status");

                if (feedItemList == null) {
                    feedItemList = new ArrayList<CommentItem>();
                }

                 if(status.equals("666")){
                    if(getLoader == 2) {
                        page--;
                    }

                    firstError = 0;
                    sResult = 2;

                }else {
                    // If "Responce" is missing or not an array, posts is null, and the
                    // NullPointerException is caught in onPostExecute, making the result 0.
                    for (int i = 0; i < posts.length(); i++) {
                        JSONObject post = posts.optJSONObject(i);
                        CommentItem item = new CommentItem();

                        // A missing "User" object throws JSONException, caught below, so items
                        // already added from this page stay and the rest of the page is dropped
                        // while the result remains 1.
                        JSONObject user = post.getJSONObject("User");

                        // The other fields use opt getters, so absent values become empty strings
                        // or 0 instead of failing.
                        item.setNickname(user.optString("Name"));
                        item.setAvatar(user.optString("Image"));
                        item.setId(post.optInt("Id"));
                        item.setRating(post.optString("Rating"));
                        item.setMessage(post.optString("Comment"));
                        item.setInfo(post.optString("Info"));

                        feedItemList.add(item);
                    }
               }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fetches the page total for the post, stores it in allPage and, on success, starts loading
     * the last page.
     */
    public class getPagesCount extends AsyncTask<String, Void, Integer> {

        private int asyncResult;

        @Override
        protected void onPreExecute() {
            // Shows the full-screen progress bar, which the following AsyncHttpTask's
            // onPostExecute hides.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... params) {

            try{

                Log.e("URL", params[0]);
                // Parsing runs here on the background thread; AsyncTask runs onPostExecute after
                // this method returns, so allPage is set before it is read there.
                String response = Helper.JSONParse(true, params[0], "GET", null)[1];
                // Set before parsing so that parseResult can lower it to 0 on a JSON error.
                asyncResult = 1;
                parseResult(response);

            }catch(NullPointerException e){
                asyncResult = 0;
            }

            return asyncResult;
        }

        public void updateList() {
            adapter.notifyDataSetChanged();
            adapter.setLoaded();
        }

        @Override
        protected void onPostExecute(Integer result){

            if(result == 1){
                // Loading starts at the last page, e.g. a total of 3 loads page 3 first.
                page = Integer.parseInt(allPage);

                new AsyncHttpTask().execute(API.getComments(id, page));
            }else{
                Log.e(TAG, "Failed to fetch data!");
            }
        }

        private void parseResult(String result) {
            try {

                JSONObject response = new JSONObject(result);
                // Here "Responce" is an object holding "Pages", unlike the comment array
                // AsyncHttpTask reads.
                JSONObject posts = response.optJSONObject("Responce");

                String status = response.optString("Status");


                // A "666" status counts as one page; otherwise a missing "Responce" object causes
                // a NullPointerException that doInBackground turns into result 0.
                if(!status.equals("666")){
                    allPage = String.valueOf(posts.getInt("Pages"));
                }else{
                    allPage = "1";
                }

            } catch (JSONException e) {
                // A reply that is not JSON or has no numeric "Pages" fails like a lost reply.
                asyncResult = 0;
                e.printStackTrace();
            }
        }

    }

    /**
     * Posts a new comment as a form with the stored login cookie; params are URL, post id, text
     * and login. Result 1 needs HTTP 200 and a body other than the exact text "Hacking attempt!";
     * anything else, including an exception, gives 0.
     */
    private class sendComment extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            toolbarProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Starts at 0 so an exception before a result is set reports failure.
            Integer result = 0;
            try {
                URL url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                // The session goes to the server as a cookie built from the stored user id and
                // password.
                urlConnection.setRequestProperty("Cookie", "dle_user_id="+userId+"; dle_password="+userPassword+";");
                urlConnection.setRequestMethod("POST");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("post_id", params[1])); ;
                nameValuePairs.add(new BasicNameValuePair("comments", params[2]));;
                nameValuePairs.add(new BasicNameValuePair("name", params[3]));;
                // The remaining fields carry fixed values with every new comment.
                nameValuePairs.add(new BasicNameValuePair("mail", "")); ;
                nameValuePairs.add(new BasicNameValuePair("editor_mode", "")); ;
                nameValuePairs.add(new BasicNameValuePair("skin", "Elrelix_online")); ;
                nameValuePairs.add(new BasicNameValuePair("sec_code", "")); ;
                nameValuePairs.add(new BasicNameValuePair("question_answer", "")); ;
                nameValuePairs.add(new BasicNameValuePair("recaptcha_response_field", ""));
                nameValuePairs.add(new BasicNameValuePair("allow_subscribe", "0"));

                // Output must be enabled before getOutputStream so the form can be written as the
                // POST body.
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(nameValuePairs));
                writer.flush();
                writer.close();
                os.close();

                // getResponseCode sends the finished request and waits for the server's status.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a two-line reply "a" then "b" is compared as
                    // "ab".
                    while ((line = r.readLine()) != null) {
                        response.append(line);
                    }
                    Log.i("URL", response.toString());

                   if (!response.toString().equals("Hacking attempt!")) {
                        result = 1;
                    } else {
                        result = 0;
                        // MSG Send error
                    }

                } else {
                    result = 0;
                }
            } catch (Exception e) {

                Log.d("INFO", e.getLocalizedMessage());
            }
            return result;
        }

        /**
         * Builds the urlencoded body: each name and value is encoded in UTF-8 and pairs are joined
         * by "&", e.g. comments set to "a b&c" becomes "comments=a+b%26c".
         */
        private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
        {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (NameValuePair pair : params)
            {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        }

        @Override
        protected void onPostExecute(Integer result) {

            toolbarProgressBar.setVisibility(View.GONE);

            // The keyboard is hidden whether or not the send worked.
            hideSoftKeyboard(Comments.this, mEditText);

            if(result == 1){

                // The typed text is cleared only once it was posted; a failed send keeps it.
                mEditText.setText("");

                Answers.getInstance().logContentView(new ContentViewEvent()
                                .putCustomAttribute("Comment", "sent")
                );

                // Success empties the list and reloads page allPage with firstOpenComments set, so
                // the list ends at its bottom row.
                feedItemList.clear();
                firstOpenComments = true;
                page = Integer.parseInt(allPage);
                new AsyncHttpTask().execute(API.getComments(id, Integer.valueOf(allPage)));
            }else{

                Toast.makeText(Comments.this, R.string.error_try_again_later, Toast.LENGTH_SHORT).show();

            }
        }
    }


    /**
     * Sends the delete URL as a GET with the same cookie and the same success test as sendComment.
     */
    private class delComment extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            Integer result = 0;
            try {
                URL url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                urlConnection.setRequestProperty("Cookie", "dle_user_id="+userId+"; dle_password="+userPassword+";");
                urlConnection.setRequestMethod("GET");

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        response.append(line);
                    }
                    Log.i("URL", response.toString());


                    if (!response.toString().equals("Hacking attempt!")) {
                        result = 1;
                    } else {
                        result = 0;
                    }

                } else {
                    result = 0;
                }
            } catch (Exception e) {

                Log.d("INFO", e.getLocalizedMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            hideSoftKeyboard(Comments.this, mEditText);
            // The send box is cleared whether or not the delete succeeded.
            mEditText.setText("");

            // On success the list is rebuilt from the last page; firstOpenComments, set in
            // deletePressed, scrolls it to the end.
            if(result == 1){
                feedItemList.clear();

                page = Integer.parseInt(allPage);
                new AsyncHttpTask().execute(API.getComments(id, Integer.valueOf(allPage)));
            }else{

                Toast.makeText(Comments.this, R.string.error_try_again_later, Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Posts the edited text for a comment id as the fields id, comm_txt, area and action, judged
     * by the same success test as sendComment.
     */
    private class editComment extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            Integer result = 0;
            try {
                URL url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                urlConnection.setRequestProperty("Cookie", "dle_user_id="+userId+"; dle_password="+userPassword+";");
                urlConnection.setRequestMethod("POST");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("id", params[1]));
                nameValuePairs.add(new BasicNameValuePair("comm_txt", params[2]));
                nameValuePairs.add(new BasicNameValuePair("area", "ajax"));
                nameValuePairs.add(new BasicNameValuePair("action", "save"));

                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(getQuery(nameValuePairs));
                writer.flush();
                writer.close();
                os.close();


                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        response.append(line);
                    }
                    Log.i("URL", response.toString());




                    if (!response.toString().equals("Hacking attempt!")) {
                        result = 1;
                    } else {
                        result = 0;
                    }

                } else {
                    result = 0;
                }
            } catch (Exception e) {

                Log.d("INFO", e.getLocalizedMessage());
            }
            return result;
        }

        /**
         * Same encoding as the form builder in sendComment, e.g. comm_txt set to "x y" gives
         * "comm_txt=x+y".
         */
        private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
        {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (NameValuePair pair : params)
            {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        }


        @Override
        protected void onPostExecute(Integer result) {

            hideSoftKeyboard(Comments.this, mEditText);
            // Clears the main send box, not the dialog's field, whatever the result.
            mEditText.setText("");

            // Success reloads the last page, scrolled to its end because editAlert set
            // firstOpenComments.
            if(result == 1){
                feedItemList.clear();

                page = Integer.parseInt(allPage);
                new AsyncHttpTask().execute(API.getComments(id, Integer.valueOf(allPage)));
            }else{

               Toast.makeText(Comments.this, R.string.error_try_again_later, Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * The toolbar's up arrow closes this screen; other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }


}
