/*
 * Shows up to three top comments for the item whose id arrives in the fragment arguments, with
 * links to the full comment screen. onCreateView binds the three fixed slots of author, text,
 * avatar and row views into parallel arrays, then starts LoadComments, which fetches and parses
 * JSON on a worker thread into its own slot arrays. onPostExecute copies each filled slot into the
 * views and hides empty ones. If every slot is empty, the list is hidden and the add-comment
 * prompt is shown instead.
 */
package ru.elrelix.app.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.ui.activity.Comments;
import ru.elrelix.app.util.ExpandableTextView;
import ru.elrelix.app.view.MediumTextView;

public class BestComments extends Fragment {

    private String id;
    private String loginId;
    /**
     * Set to 1 by parseUrl when Status is "666" and checked in onPostExecute; nothing resets it.
     */
    private int loadError;

    private TextView addComment;
    private RelativeLayout show;
    private LinearLayout commentsLayout, loadLayout;
    private CardView cardView;

    /**
     * The view arrays and LoadComments' arrays take this count; the hard-coded findViewById
     * blocks below must match it.
     */
    private int NUM_OF_COMMENTS = 3;
    /**
     * Slot i of each view array holds the i-th row's views (author1/comment1/avatar1/comment_one
     * for slot 0, and so on).
     */
    private MediumTextView[] author_name = new MediumTextView[NUM_OF_COMMENTS];
    private ExpandableTextView[] comment = new ExpandableTextView[NUM_OF_COMMENTS];
    private de.hdodenhof.circleimageview.CircleImageView[] avatar = new de.hdodenhof.circleimageview.CircleImageView[NUM_OF_COMMENTS];
    private RelativeLayout[] comment_layout = new RelativeLayout[NUM_OF_COMMENTS];
    private boolean isTextViewClicked = false;
    /**
     * Holds each comment's line count as measured just before it is capped to five lines.
     */
    private Integer[] maxLines = new Integer[NUM_OF_COMMENTS];

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_best_comments, null);

        show = (RelativeLayout) rootView.findViewById(R.id.showAllComments);
        author_name[0] = (MediumTextView) rootView.findViewById(R.id.author1);
        author_name[1] = (MediumTextView) rootView.findViewById(R.id.author2);
        author_name[2] = (MediumTextView) rootView.findViewById(R.id.author3);

        comment[0] = (ExpandableTextView) rootView.findViewById(R.id.comment1);
        comment[1] = (ExpandableTextView) rootView.findViewById(R.id.comment2);
        comment[2] = (ExpandableTextView) rootView.findViewById(R.id.comment3);

        avatar[0] = (de.hdodenhof.circleimageview.CircleImageView) rootView.findViewById(R.id.avatar1);
        avatar[1] = (de.hdodenhof.circleimageview.CircleImageView) rootView.findViewById(R.id.avatar2);
        avatar[2] = (de.hdodenhof.circleimageview.CircleImageView) rootView.findViewById(R.id.avatar3);

        comment_layout[0] = (RelativeLayout) rootView.findViewById(R.id.comment_one);
        comment_layout[1] = (RelativeLayout) rootView.findViewById(R.id.comment_two);
        comment_layout[2] = (RelativeLayout) rootView.findViewById(R.id.comment_three);

        commentsLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout);
        loadLayout = (LinearLayout) rootView.findViewById(R.id.loadLayout);
        addComment = (TextView) rootView.findViewById(R.id.addComment);
        cardView = (CardView) rootView.findViewById(R.id.CardView);
        cardView.setPreventCornerOverlap(false);

        Bundle bundle = this.getArguments();
        // With no arguments, no request is started and the slots keep their layout defaults.
        if (bundle != null) {
            id = bundle.getString("id");
            loginId = bundle.getString("loginId");
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            new LoadComments().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, API.bestcom(id));
        }

        addComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loginId is read when the user clicks. An empty value means no signed-in account,
                // so a toast is shown instead of opening the comment screen.
                if (!loginId.isEmpty()) {
                    Intent intent = new Intent(getActivity(), Comments.class);
                    intent.putExtra("id", id);
                    startActivity(intent);
                } else
                    Toast.makeText(getActivity(), R.string.error_need_auth, Toast.LENGTH_SHORT).show();
            }
        });

        // Unlike addComment, this link opens the comment screen without checking loginId.
        show.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Comments.class);
                intent.putExtra("id", id);
                startActivity(intent);
            }
        });

        comment[0].setInterpolator(new OvershootInterpolator());
        comment[1].setInterpolator(new OvershootInterpolator());
        comment[2].setInterpolator(new OvershootInterpolator());

        for (int i = 0; i < NUM_OF_COMMENTS; i++) {
            // The anonymous listener can only capture an effectively final variable, so each row
            // gets its own copy of the index and toggles only its own comment.
            final int finalI = i;
            comment_layout[finalI].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    comment[finalI].toggle();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reflection sets the support Fragment's private mChildFragmentManager to null, so a new
        // child manager is created if the fragment is attached again. If the field cannot be found
        // or set, a RuntimeException is thrown.
        try {
            Field childFragmentManagerField = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManagerField.setAccessible(true);
            childFragmentManagerField.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private class LoadComments extends AsyncTask<String, Void, Integer> {
        /**
         * Per-task slot arrays are written by parseUrl on the worker thread and read in
         * onPostExecute. A slot whose sComment stays null counts as empty.
         */
        private String sName[] = new String[NUM_OF_COMMENTS];
        private String sImage[] = new String[NUM_OF_COMMENTS];
        private String sComment[] = new String[NUM_OF_COMMENTS];

        @Override
        protected void onPreExecute() {
            loadLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... sUrl) {
            // result becomes 1 once the fetch returns, before parsing. Any NullPointerException
            // from the fetch or from parsing turns it back to 0.
            Integer result = 0;
            String urlString = null;
            try {
                urlString = sUrl[0];
                Log.e("URL", urlString);
                // Element 1 of the array that Helper.JSONParse returns is used as the JSON text.
                String resultJSON = Helper.JSONParse(true, urlString, "GET", null)[1];
                result = 1;
                parseUrl(resultJSON);
            } catch (NullPointerException e) {
                result = 0;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.i("INFO", "success");
            loadLayout.setVisibility(View.GONE);
            int empty = 0; //empty comments
            // The outcome follows loadError and the slot contents, not result. For example, if the
            // response has two entries, slot 2 is hidden, empty is 1 and the list is shown. If the
            // fetch failed, all three slots are null, so empty is 3 and the add-comment prompt
            // appears.
            if (loadError != 1) {
                for (int i = 0; i < NUM_OF_COMMENTS; i++) {
                    if (sComment[i] != null) {
                        author_name[i].setText(sName[i]);
                        comment[i].setText(Html.fromHtml(sComment[i]));
                        Picasso.with(avatar[i].getContext()).load(sImage[i]).error(R.drawable.placeholder)
                                .placeholder(R.drawable.placeholder).into(avatar[i]);
                        // The line count is recorded before setMaxLines(5) caps what is shown.
                        // Toggling the ExpandableTextView then expands or collapses the text.
                        maxLines[i] = comment[i].getLineCount();
                        comment[i].setMaxLines(5);
                    } else {
                        empty++;
                        comment_layout[i].setVisibility(View.GONE);
                    }
                }
                show.setVisibility(View.VISIBLE);
                // The list is shown only when at least one slot is filled, that is, when empty is
                // below 3.
                if (empty != NUM_OF_COMMENTS)
                    commentsLayout.setVisibility(View.VISIBLE);
                else
                {
                    commentsLayout.setVisibility(View.GONE);
                    addComment.setVisibility(View.VISIBLE);
                }
            }

        }

        /**
         * Despite its name, the parameter holds the JSON response text, not a URL.
         */
        void parseUrl(String url) {
            String status;

            try {
                JSONObject jsonRootObject = new JSONObject(url);
                // If "Responce" is missing, optJSONArray returns null. jsonArray.length() then
                // throws a NullPointerException, which doInBackground catches.
                JSONArray jsonArray = jsonRootObject.optJSONArray("Responce");
                status = jsonRootObject.optString("Status");

                if (!status.equals("666")) {
                    // Entry i fills slot i. A missing User, Name, Image or Comment key throws a
                    // JSONException, which is caught below. Slots filled before that entry keep
                    // their values.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        JSONObject user = jsonObject.getJSONObject("User");
                        sName[i] = user.getString("Name");
                        sImage[i] = user.getString("Image");
                        sComment[i] = jsonObject.getString("Comment");
                    }
                } else {
                    loadError = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
