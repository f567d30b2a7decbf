/*
 * Shows one question and its answers as cards, with voting and a popup menu for each card, and
 * sends those actions to the ask service. Each bind reads login data from shared preferences and
 * the stored vote from the local database, then sets up thumb and popup listeners that capture
 * that card's item and its position, which is stored in the view tags. A thumb click writes the
 * vote locally first and then starts `askService`, which POSTs the request with the login cookie.
 * Its `onPostExecute` writes the new rating or solved state back into the item and redraws that
 * one position. The scroll listener requests more pages and waits for `setLoaded` exactly as in
 * the question list.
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
import ru.elrelix.app.holder.QuestionPage;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.QuestionPageItem;

public class QuestionPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<QuestionPageItem> feedItemList;
    /**
     * The database is opened once in the constructor and shared by every bind and every vote
     * click.
     */
    private final DBHelper dbHelper;
    private final SQLiteDatabase db;
    private SharedPreferences sp;
    private String dbLogin;
    private String dbLoginId;
    private String dbPassword;
    private String dbLike;
    /**
     * Adapter-wide: once any answer is chosen as the solution, no card offers the option again for
     * the life of this adapter.
     */
    private boolean mSolved = false;
    /**
     * Holds the holder bound last; listeners read their position from the view tags, not from this
     * field.
     */
    private QuestionPage questionPageHolder;

    private OnLoadMoreListener onLoadMoreListener;
    private boolean loading;
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    public QuestionPageAdapter(Context context, List<QuestionPageItem> feedItemList, RecyclerView recyclerView, Boolean load) {
        this.feedItemList = feedItemList;
        mContext = context;
        dbHelper = new DBHelper(mContext);
        db = dbHelper.getWritableDatabase();

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();
            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();

                            // Same trigger as the question list: with 12 rows, loading starts when
                            // the last visible position reaches 7 (12 <= 7 + 5), then waits for
                            // `setLoaded`.
                            if (!loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                loading = true;
                            }
                        }
                    });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // A single view type, so every position, question and answers alike, uses this layout.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_question_page_qst, null);
        return new QuestionPage(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        //Getting values from shared preferences
        sp = mContext.getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        dbLogin = sp.getString("acc_login", ""); // username
        dbLoginId = sp.getString("acc_user", ""); //user id
        dbPassword = sp.getString("acc_password", ""); //hash
        // The cast is safe because `onCreateViewHolder` only ever creates `QuestionPage` holders.
        questionPageHolder = (QuestionPage) holder;

        // Set position id
        questionPageHolder.popupTitle.setTag(i);
        questionPageHolder.popupRating.setTag(i);
        questionPageHolder.thumbUp.setTag(i);
        questionPageHolder.thumbDown.setTag(i);

        final QuestionPageItem feedItem = feedItemList.get(i);
        // Element 1 of the stored row is the local vote: "1" colours thumb up, "0" colours thumb
        // down, and anything else or null leaves both plain.
        String[] likeData = dbHelper.getQuestionLikesFromDB(db, feedItem.getRatingId());
        dbLike = likeData[1];
        //Check if user is logged in
        if (!dbLoginId.isEmpty()) {
            questionPageHolder.thumbsUpDown.setVisibility(View.GONE);
            questionPageHolder.thumbUp.setVisibility(View.VISIBLE);
            questionPageHolder.thumbDown.setVisibility(View.VISIBLE);
            //Check for answer has like or not
            if (dbLike != null) {
                switch (dbLike) {  //Set vector like/dislike color
                    case "1":
                        questionPageHolder.thumbUp.setImageResource(R.drawable.ic_thumb_up_color);
                        questionPageHolder.thumbDown.setImageResource(R.drawable.ic_thumb_down);
                        break;
                    case "0":
                        questionPageHolder.thumbUp.setImageResource(R.drawable.ic_thumb_up);
                        questionPageHolder.thumbDown.setImageResource(R.drawable.ic_thumb_down_color);
                        break;
                    default:
                        questionPageHolder.thumbUp.setImageResource(R.drawable.ic_thumb_up);
                        questionPageHolder.thumbDown.setImageResource(R.drawable.ic_thumb_down);
                        break;
                }
            } else { //Set vector like/dislike default
                questionPageHolder.thumbUp.setImageResource(R.drawable.ic_thumb_up);
                questionPageHolder.thumbDown.setImageResource(R.drawable.ic_thumb_down);
            }
        }else{//Disable like/dislike button
            questionPageHolder.thumbUp.setVisibility(View.GONE);
            questionPageHolder.thumbDown.setVisibility(View.GONE);
            questionPageHolder.thumbsUpDown.setVisibility(View.VISIBLE);
        }
        //Set avatar
        if (feedItem.getUserAvatar() != null) {
            // Download user avatar
            Glide.with(mContext).load(feedItem.getUserAvatar())
                    .into(questionPageHolder.avatar);
        } else {
            // Clearing first stops a load still pending for a recycled holder from replacing the
            // placeholder later.
            Glide.clear(questionPageHolder.avatar);
            questionPageHolder.avatar.setImageResource(R.drawable.placeholder);
        }
        // If it's question
        if(feedItem.getType() == 0) {
            questionPageHolder.layoutTitle.setVisibility(View.VISIBLE);
            questionPageHolder.title.setText(feedItem.getTitle()); //Set title
        } else { //If it's answer
            questionPageHolder.layoutTitle.setVisibility(View.GONE);
        }
        // If answer solved
        if(feedItem.getSolved() == 1 && feedItem.getType() == 1) {
            questionPageHolder.solved.setVisibility(View.VISIBLE);
        }else{ //If answer not solved
            questionPageHolder.solved.setVisibility(View.GONE);
        }
        //If it's answer, show rating
        if(feedItem.getType() != 0) {
            questionPageHolder.layoutRating.setVisibility(View.VISIBLE);
            questionPageHolder.rating.setText(String.valueOf(feedItem.getRating()));
        } else {
            questionPageHolder.layoutRating.setVisibility(View.GONE);
        }
        //Set data to views
        questionPageHolder.message.setText(Html.fromHtml(feedItem.getContent())); // Description
        // For example, user "ann" and date "today" give "ann • today".
        questionPageHolder.info.setText(String.format("%s \u2022 %s", feedItem.getUserName(), feedItem.getDate())); // Info
        //Click on up vote
        questionPageHolder.thumbUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();
                //Set answer like
                dbHelper.insertQuestionLikes(db, feedItem.getRatingId(), 1);
                // Type 0 makes `doInBackground` parse the reply, and `onPostExecute` then copies
                // the parsed rating into this item; `doact` is 1 for an up vote and 2 for a down
                // vote.
                new askService(0, feedItem, pos).execute(API.getAskService(), String.format("id=%s&act=5&doact=1", feedItem.getRatingId()));
            }
        });
        //Click on down vote
        questionPageHolder.thumbDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();
                //Set answer dislike
                dbHelper.insertQuestionLikes(db, feedItem.getRatingId(), 0);
                new askService(0, feedItem, pos).execute(API.getAskService(), String.format("id=%s&act=5&doact=2", feedItem.getRatingId()));
            }
        });
        //Click on popup title
        questionPageHolder.popupTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();
                Log.e("POSITION", String.valueOf(pos));
                // Both popup anchors open the same menu with the same item data; only the anchor
                // view differs.
                showPopupMenu(v, feedItem, feedItem.getSolved(), feedItem.getRatingId(),feedItem.getAuthor(), feedItem.getUserName(), dbLogin, feedItem.getContent(), pos);
            }
        });
        //Click on popup rating
        questionPageHolder.popupRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();
                Log.e("POSITION", String.valueOf(pos));
                showPopupMenu(v, feedItem, feedItem.getSolved(), feedItem.getRatingId(),feedItem.getAuthor(), feedItem.getUserName(), dbLogin, feedItem.getContent(), pos);
            }
        });
    }

    //Show popup menu
    private void showPopupMenu(View v, final QuestionPageItem feedItem, final Integer solved, final Integer id, final String askAuthor, final String postAuthor, final String user, final String message, final Integer i){
        PopupMenu popupMenu = new PopupMenu(mContext, v);
        popupMenu.inflate(R.menu.menu_popup_ask);
        //Hide solution option
        Menu menu = popupMenu.getMenu();
        // Turns off check marks for the menu group so its entries act as plain actions.
        menu.setGroupCheckable(R.id.menugroup, false, false);
        //If the user is the author
        if(postAuthor.equals(user)){
            menu.removeItem(R.id.action_make_solution);
        }
        //If the problem is solved
        if(solved == 1) {
            menu.removeItem(R.id.action_make_solution);
        }
        //If the user is not the author
        if(!askAuthor.equals(user)) {
            menu.removeItem(R.id.action_make_solution);
        }
        //If the answer has already been selected
        if(mSolved){
            menu.removeItem(R.id.action_make_solution);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.action_copy:
                        ClipboardManager clipmanager = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the raw content, HTML markup included, not the formatted text
                        // shown on the card.
                        ClipData clip = ClipData.newPlainText("data", message);
                        clipmanager.setPrimaryClip(clip);
                        Toast.makeText(mContext, R.string.copied, Toast.LENGTH_SHORT).show();
                    return true;
                    case R.id.action_make_solution:
                        // The confirmation toast, or the error one, appears once the reply is in (onPostExecute).
                        new askService(1, feedItem, i).execute(API.getAskService(), String.format("decision=%s&act=2", id));
                    return true;
                }
                // Other menu ids return false so the menu does not treat them as handled.
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return (feedItemList != null ? feedItemList.size() : 0);
    }

    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    //Send request to ask service
    private class askService extends AsyncTask<String, Void, Integer> {
        private int type;
        private QuestionPageItem feedItem;
        private String rating;
        private int pos;

        public askService(int type, QuestionPageItem feedItem, int pos) {
            this.type = type;
            this.feedItem = feedItem;
            this.pos = pos;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // 0 stands for failure and 1 for an HTTP 200 reply; any exception is logged and gives
            // 0.
            Integer result = 0;
            try {
                //Set url
                URL url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                //Set authorization
                urlConnection.setRequestProperty("Cookie", "dle_user_id=" + dbLoginId + "; dle_password=" + dbPassword + ";");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                // `params[1]` is the form body, sent as UTF-8 to match the declared content type.
                urlConnection.getOutputStream().write(params[1].getBytes("UTF-8"));
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        //Read response
                        response.append(line);
                    }
                    r.close();
                    Log.i("URL", response.toString());
                    // Only vote replies are parsed; a solution reply only has to arrive with
                    // status 200.
                    if(type == 0) parseUrl(response.toString());
                    result = 1;
                } else {
                    result = 0;
                }
                urlConnection.disconnect();
            } catch (Exception e) {
                //Catch exception
                result = 0;
                //Log error
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Set rating value
            if(type == 0 && rating != null){
                feedItem.setRating(Integer.valueOf(rating));
            }
            // Make solution
            if(type == 1 && result == 1){
                // Choosing a solution marks this item solved and as an answer, so the solved
                // badge, which needs type 1, appears on redraw. A failed request marks nothing.
                feedItem.setSolved(1);
                feedItem.setType(1);
                mSolved = true;
                Toast.makeText(mContext, R.string.made_decision, Toast.LENGTH_SHORT).show();
            } else if(type == 1){
                Toast.makeText(mContext, R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
            }
            // Runs for every outcome, so the row is redrawn even when nothing changed.
            notifyItemChanged(pos);
        }

        private void parseUrl(String result) {
            // Init pattern
            Pattern pattern = Pattern.compile(">(.*)<");
            // Init matcher
            Matcher m = pattern.matcher(result);
            // If find
            if (m.find()) {
                rating = m.group(1); // Get result
            }
        }
    }
}
