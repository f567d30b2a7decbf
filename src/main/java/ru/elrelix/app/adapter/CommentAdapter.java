/*
 * Shows a scrollable list of comments with avatar, HTML message, rating and author line, and lets
 * a logged-in user vote on other users' comments. The constructor reads the stored login from
 * shared preferences and opens a writable database that remembers the user's vote per comment. A
 * scroll listener asks an OnLoadMoreListener for more rows near the end, then waits until
 * setLoaded is called. A vote is stored locally, sent to the server by a commentService task, and
 * the task updates the rating and rebinds the row. Edit and delete requests go to the callback
 * given to setCallback.
 */
package ru.elrelix.app.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.holder.Comment;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.CommentItem;

public class CommentAdapter extends RecyclerView.Adapter<Comment> {
    private List<CommentItem> feedItemList;

    private Context mContext;


    private OnLoadMoreListener onLoadMoreListener;
    /**
     * True from the moment load-more fires until setLoaded clears it, so scrolling during a load
     * does not request more rows again.
     */
    private boolean loading;
    /**
     * With a threshold of 1, load-more fires once the last visible position plus one reaches the
     * item count, that is, when the final row is on screen.
     */
    private int visibleThreshold = 1;
    private int lastVisibleItem, totalItemCount;
    private final SharedPreferences sp;
    private final String userUsername;
    private final String userId;
    private final String userPassword;
    private final String userAvatar;
    private EditPlayerAdapterCallback callback;

    private final DBHelper dbHelper;
    private final SQLiteDatabase db;
    private String[] mActionName;
    /**
     * Holds the stored vote of the row bound most recently; every bind overwrites it.
     */
    private String dbLike;

    public CommentAdapter(Context context, List<CommentItem> feedItemList, RecyclerView recyclerView) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        // Missing keys yield empty strings, and an empty user id later means nobody is logged in,
        // so vote buttons stay hidden.
        sp = mContext.getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        userUsername = sp.getString("acc_login", "");
        userId = sp.getString("acc_user", "");
        userPassword = sp.getString("acc_password", "");
        userAvatar = sp.getString("acc_avatar", "");

        dbHelper = new DBHelper(mContext);
        db = dbHelper.getWritableDatabase();

        // Only linear layout managers get the scroll listener; with any other manager load-more
        // never fires.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();
                            // Example: 20 items with last visible position 19 gives 20 <= 19 + 1,
                            // so it fires; with last visible position 18 it gives 20 <= 19, so it
                            // does not.
                            if (!loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                // End has been reached
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                // Set even when no listener is registered, so later triggers stay
                                // blocked until setLoaded is called.
                                loading = true;
                            }
                        }
                    });
        }
    }

    @Override
    public Comment onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_comment, viewGroup, false);

        return new Comment(v);
    }

    @Override
    public void onBindViewHolder(final Comment feedListRowHolder, final int position) {
        // The bound position is stored in the views' tags so the click handlers can read it back
        // and pass it to the task for notifyItemChanged.
        feedListRowHolder.popup.setTag(position);
        feedListRowHolder.thumbUp.setTag(position);
        feedListRowHolder.thumbDown.setTag(position);
        final CommentItem feedItem = feedItemList.get(position);
        // Element 1 is the stored vote: "1" after a thumb-up and "0" after a thumb-down, matching
        // the values the click handlers pass to insertCommentLikes.
        final String[] likeData = dbHelper.getCommentLikesFromDB(db, feedItem.getId());
        dbLike = likeData[1];

        // Vote buttons appear only when someone is logged in and the comment's nickname differs
        // from their login; otherwise the combined thumbsUpDown view is shown instead.
        if (!userId.isEmpty() && !userUsername.equals(feedItem.getNickname())) {
            feedListRowHolder.thumbsUpDown.setVisibility(View.GONE);
            feedListRowHolder.thumbUp.setVisibility(View.VISIBLE);
            feedListRowHolder.thumbDown.setVisibility(View.VISIBLE);

            // A null or unexpected stored value shows both thumbs uncoloured, the same as no vote.
            if (dbLike != null) {
                switch (dbLike) {
                    case "1":
                        feedListRowHolder.thumbUp.setImageResource(R.drawable.ic_thumb_up_color);
                        feedListRowHolder.thumbDown.setImageResource(R.drawable.ic_thumb_down);
                        break;
                    case "0":
                        feedListRowHolder.thumbUp.setImageResource(R.drawable.ic_thumb_up);
                        feedListRowHolder.thumbDown.setImageResource(R.drawable.ic_thumb_down_color);
                        break;
                    default:
                        feedListRowHolder.thumbUp.setImageResource(R.drawable.ic_thumb_up);
                        feedListRowHolder.thumbDown.setImageResource(R.drawable.ic_thumb_down);
                        break;
                }
            } else {
                feedListRowHolder.thumbUp.setImageResource(R.drawable.ic_thumb_up);
                feedListRowHolder.thumbDown.setImageResource(R.drawable.ic_thumb_down);
            }
        } else {
            feedListRowHolder.thumbUp.setVisibility(View.GONE);
            feedListRowHolder.thumbDown.setVisibility(View.GONE);
            feedListRowHolder.thumbsUpDown.setVisibility(View.VISIBLE);
        }


        Glide.with(mContext).load(feedItem.getAvatar()).into(feedListRowHolder.avatar);

        // The message is treated as HTML, so tags in it are rendered rather than shown.
        feedListRowHolder.message.setText(Html.fromHtml(feedItem.getMessage()));

        feedListRowHolder.rating.setText(feedItem.getRating());
        feedListRowHolder.info.setText(String.format("%s • %s", feedItem.getNickname(), feedItem.getInfo()));

        feedListRowHolder.thumbUp.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   int pos = (int) v.getTag();
                   // The vote is stored before the request, and onPostExecute always calls
                   // notifyItemChanged, so the rebind shows the coloured thumb even if the request
                   // fails.
                   dbHelper.insertCommentLikes(db, feedItem.getId(), 1);
                   // The server receives "+1" for this thumb and "-1" for the other; the response
                   // is parsed for the comment's new rating.
                   new commentService(feedItem, pos).execute(API.getCommentsService("+1", feedItem.getId()));
               }
           }
        );

        feedListRowHolder.thumbDown.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   int pos = (int) v.getTag();
                   dbHelper.insertCommentLikes(db, feedItem.getId(), 0);
                   new commentService(feedItem, pos).execute(API.getCommentsService("-1", feedItem.getId()));
               }
           }
        );
        feedListRowHolder.popup.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   int pos = (int) v.getTag();
                   Log.e("POSITION", String.valueOf(pos));
                   showPopupMenu(v, feedItem.getId(), feedItem.getNickname(), feedItem.getMessage());
               }
           }
        );
    }

    /**
     * Builds the row menu from menu_popup_comment; copy puts the raw message, HTML tags included,
     * on the clipboard.
     */
    private void showPopupMenu(View v, Integer id, String user, String message) {
        PopupMenu popupMenu = new PopupMenu(mContext, v);
        popupMenu.inflate(R.menu.menu_popup_comment);
        Menu menu = popupMenu.getMenu();

        menu.setGroupCheckable(R.id.menugroup, false, false);
        // Edit and delete are offered only when the comment's nickname matches the logged-in login.
        if (!userUsername.equals(user)) {
            menu.removeItem(R.id.action_edit);
            menu.removeItem(R.id.action_delete);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.action_edit:
                        Log.e("Button", "edit");
                        // setCallback must have been called first, as the callback is used without
                        // a null check here and for delete.
                        callback.editPressed(id, message);
                        return true;

                    case R.id.action_delete:
                        callback.deletePressed(String.valueOf(id));
                        return true;

                    case R.id.action_copy:
                        ClipboardManager clipmanager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("data", message);
                        clipmanager.setPrimaryClip(clip);
                        Toast.makeText(mContext, "Скопировано", Toast.LENGTH_SHORT).show();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void setCallback(EditPlayerAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends one vote request off the main thread, parses the new rating from the response and
     * applies it to the row's item on the main thread.
     */
    private class commentService extends AsyncTask<String, Void, Integer> {
        private CommentItem feedItem;
        private String rating;

        private int pos;

        public commentService(CommentItem feedItem, int pos) {
            this.feedItem = feedItem;
            this.pos = pos;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // 1 means the server answered HTTP 200 and the body was read; 0 means any other status
            // or an exception before that point. onPostExecute does not read it.
            Integer result = 0;
            String line;
            URL url = null;
            try {
                url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");

                // The stored user id and password go as cookies, which is how the server
                // identifies who is voting.
                urlConnection.setRequestProperty("Cookie", "dle_user_id=" + userId + "; dle_password=" + userPassword + ";");

                urlConnection.setRequestMethod("GET");
                int statusCode = urlConnection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    while ((line = r.readLine()) != null) {
                        response.append(line);
                    }
                    r.close();
                    Log.i("URL", response.toString());
                    // Only a 200 response is parsed; on other statuses rating stays null.
                    parseUrl(response.toString());
                    result = 1;
                } else {
                    result = 0;
                }
                urlConnection.disconnect();
            } catch (Exception e) {
                // Exceptions are only logged; the task still finishes and onPostExecute rebinds
                // the row.
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // When nothing was parsed the item keeps its old rating.
            if (rating != null) {
                feedItem.setRating(rating);
            }
            notifyItemChanged(pos);
        }

        private void parseUrl(String result) {
            // Takes group 1 of the first match, the text between a styled span's opening tag and a
            // closing span tag, as the new rating.
            Pattern p = Pattern.compile("<span style=\".*\">(.*?)<\\/span>");
            Matcher m = p.matcher(result);
            if (m.find()) {
                rating = m.group(1);
            }
        }
    }

    /**
     * Must be called by whoever handles load-more once new rows are added, or the scroll listener
     * never fires again.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Called from the row popup for the user's own comments.
     */
    public interface EditPlayerAdapterCallback {
        void deletePressed(String id);

        void editPressed(Integer id, String message);
    }
}
