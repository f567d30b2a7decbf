/*
 * Shows a list of questions under a fixed header row and asks for more data as the user nears the
 * end of the list. Position 0 is always the header; every later position shows item `position - 1`
 * of the supplied list. The scroll listener calls `onLoadMore` once and then stays quiet until
 * `setLoaded` clears the `loading` flag, so the caller must call `setLoaded` after each page
 * arrives. The stored user id decides on each bind whether the header shows and opens
 * `QuestionAdd`. Tapping a card opens `QuestionPage`, and tapping an attached title opens
 * `Details`.
 */
package ru.elrelix.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import java.util.List;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.holder.Question;
import ru.elrelix.app.holder.QuestionHeader;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.QuestionItem;
import ru.elrelix.app.ui.activity.Details;
import ru.elrelix.app.ui.activity.QuestionAdd;
import ru.elrelix.app.ui.activity.QuestionPage;

public class QuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<QuestionItem> feedItemList;
    private SharedPreferences sp;
    private String dbLoginId;
    private String dbPassword;

    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Starts false; set true when a load is requested and cleared only by `setLoaded`, so no
     * second request fires in between.
     */
    private boolean loading;
    /**
     * How many rows may remain below the last visible one before more data is requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Hold whichever header or question holder was bound last; click listeners use their own
     * captured `feedItem`, not these fields.
     */
    private Question questionHolder;
    private QuestionHeader headerHolder;

    public QuestionAdapter(Context context, List<QuestionItem> feedItemList, RecyclerView recyclerView, Boolean load) {
        this.feedItemList = feedItemList;
        mContext = context;

        // With any other layout manager no scroll listener is added and `onLoadMore` never fires.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();
            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            // The count includes the header row, since it comes from
                            // `getItemCount`.
                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();

                            // With 20 questions the manager reports 21 rows, so loading starts
                            // once the last visible position reaches 16 (21 <= 16 + 5).
                            if (!loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                // The flag is set even with no listener attached, which blocks
                                // later triggers until `setLoaded` is called.
                                loading = true;
                            }
                        }
                    });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_ITEM) {
            // Inflated without a parent, so layout params on the root of the layout are not
            // applied.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_question, null);
            holder = new Question(v);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_question_header, null);
            holder = new QuestionHeader(v);
        } else {
            // Only `TYPE_HEADER` and `TYPE_ITEM` come from `getItemViewType`, so this is reached
            // only with some other view type.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        //Getting values from shared preferences
        sp = mContext.getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        // Re-read on every bind, so a login or logout shows up on the next redraw without
        // rebuilding the adapter.
        dbLoginId = sp.getString("acc_user", ""); //user id
        dbPassword = sp.getString("acc_password", ""); //hash
        if (holder instanceof Question) {
            questionHolder = (Question) holder;

            // Shift by one because adapter position 0 is the header; position 1 shows list index
            // 0.
            final QuestionItem feedItem = feedItemList.get(i - 1);
            questionHolder.cardView.setPreventCornerOverlap(false);
            if (feedItem.getUserAvatar() != null) {
                // Download user avatar
                Glide.with(mContext).load(feedItem.getUserAvatar())
                        .into(questionHolder.avatar);
            } else {
                // Clearing first stops a load still pending for a recycled holder from replacing
                // the placeholder later.
                Glide.clear(questionHolder.avatar);
                questionHolder.avatar.setImageResource(R.drawable.placeholder);
            }
            //Set values for views
            questionHolder.question.setText(feedItem.getTitle()); // Question
            questionHolder.message.setText(feedItem.getContent()); // Description
            questionHolder.info.setText(feedItem.getDate()); // Info
            //Check for answers
            if (feedItem.getAnswers() >= 1) {
                questionHolder.answers.setVisibility(View.VISIBLE);
                questionHolder.answers.setText(String.valueOf(feedItem.getAnswers())); // The number of answers
            } else {
                questionHolder.answers.setVisibility(View.GONE);
            }
            //Check for problem solved or not
            if (feedItem.getStatus() != 0) {
                questionHolder.status.setImageResource(R.drawable.ic_answer_yes);// YES
            } else {
                questionHolder.status.setImageDrawable(null);
            }
            //Check for adding item title
            if (feedItem.getAttached() == 1) {
                questionHolder.layoutTitle.setVisibility(View.VISIBLE);
                questionHolder.title.setText(feedItem.getAttachName()); // Title
            } else {
                questionHolder.layoutTitle.setVisibility(View.GONE);
            }
            // Start anime/manga title activity
            questionHolder.layoutTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mediaStreamIntent = new Intent(mContext, Details.class);
                    // Put attached title id to intent
                    mediaStreamIntent.putExtra("id", feedItem.getAttachId());
                    mContext.startActivity(mediaStreamIntent);
                }
            });
            //Start QuestionPage activity
            questionHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mediaStreamIntent = new Intent(mContext, QuestionPage.class);
                    // Put 'story id' to intent
                    mediaStreamIntent.putExtra("id", feedItem.getId());
                    // Put 'anime id' to intent
                    if (feedItem.getAttachName() != null) {
                        mediaStreamIntent.putExtra("aId", feedItem.getAttachId());
                        mediaStreamIntent.putExtra("aTitle", feedItem.getAttachName());
                    }
                    mContext.startActivity(mediaStreamIntent);
                }
            });
        } else if (holder instanceof QuestionHeader) {
            headerHolder = (QuestionHeader) holder;
            // The header opens QuestionAdd only when a user id is stored; with no id the header
            // and its shadow are hidden, and a later bind after a login shows them again.
            if (!dbLoginId.isEmpty()) {
                headerHolder.layout.setVisibility(View.VISIBLE);
                headerHolder.shadow.setVisibility(View.VISIBLE);
                headerHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, QuestionAdd.class);
                        ((Activity) mContext).startActivityForResult(intent, 1);
                    }
                });
            }else {
                headerHolder.layout.setVisibility(View.GONE);
                headerHolder.shadow.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still shows the header.
        return feedItemList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Must be called after each load finishes, or scrolling never triggers `onLoadMore` again.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }
}
