/*
 * Shows a list of questions under one header row in a RecyclerView, so adapter position 0 is the
 * header and position n shows list element n - 1. The constructor attaches a scroll listener that
 * asks the registered OnLoadMoreListener for more data when the last visible row comes near the
 * end. A loading flag blocks repeat requests until the caller calls setLoaded. Each bind reads the
 * saved login from shared preferences to decide whether the header offers the add-question screen.
 * Tapping a question card opens the question page with that question's id and any attachment.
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
import ru.elrelix.app.holder.QuestionHeader;
import ru.elrelix.app.holder.QuestionTitle;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.QuestionItem;
import ru.elrelix.app.ui.activity.QuestionAdd;
import ru.elrelix.app.ui.activity.QuestionPage;

public class QuestionTitleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private final String attachName, attachId;
    private List<QuestionItem> feedItemList;
    private Context mContext;
    private OnLoadMoreListener onLoadMoreListener;
    private QuestionHeader headerHolder;
    private QuestionTitle questionHolder;
    private SharedPreferences sp;
    private String dbLoginId, dbPassword;
    /**
     * visibleThreshold is how many rows from the end a load is triggered: with 20 rows and the
     * last visible at 15, 20 <= 15 + 5 holds and a load starts.
     */
    private int totalItemCount, lastVisibleItem, visibleThreshold = 5;
    /**
     * True from the moment a load is requested until setLoaded is called; it starts false, so the
     * first scroll near the end can trigger a load.
     */
    private boolean loading;

    /**
     * title and id are kept only to be passed to the add-question screen from the header.
     */
    public QuestionTitleAdapter (Context context, List<QuestionItem> feedItemList, RecyclerView recyclerView, final String title, final String id, Boolean load) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.attachName = title;
        this.attachId = id;

        // The scroll listener is attached only for a LinearLayoutManager; with any other layout
        // manager no load-more requests are made.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // The layout manager's count includes the header row, so it is one more than
                    // the list size.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();
                    if (!loading
                            && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // End has been reached
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // The flag is set even when no listener is registered, so no later request
                        // is made until setLoaded resets it.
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
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_question_title, null);
            holder = new QuestionTitle(v);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_question_header, null);
            holder = new QuestionHeader(v);
        } else {
            // getItemViewType only returns TYPE_HEADER or TYPE_ITEM, so this branch is reached
            // only if the two methods disagree.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Preferences are read on every bind, so the header reflects the current login; the
        // empty-string default means no saved user.
        sp = mContext.getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        dbLoginId = sp.getString("acc_user", "");
        dbPassword = sp.getString("acc_password", "");

        if (holder instanceof QuestionTitle) {
            questionHolder = (QuestionTitle) holder;

            // The header occupies position 0, so list element 0 is shown at position 1.
            final QuestionItem feedItem = feedItemList.get(position - 1);

            questionHolder.cardView.setPreventCornerOverlap(false);

            if (feedItem.getUserAvatar() != null) {
                Glide.with(mContext).load(feedItem.getUserAvatar()).into(questionHolder.avatar);
            } else {
                // Clearing the image view drops any Glide load left from this view's earlier use,
                // so that load cannot later replace the placeholder.
                Glide.clear(questionHolder.avatar);
                questionHolder.avatar.setImageResource(R.drawable.placeholder);
            }

            questionHolder.question.setText(feedItem.getTitle());

            questionHolder.message.setText(feedItem.getContent());

            questionHolder.info.setText(feedItem.getDate());

            // The answer count is shown only for one or more answers and is removed from the
            // layout otherwise.
            if (feedItem.getAnswers() >= 1) {
                questionHolder.answers.setVisibility(View.VISIBLE);
                questionHolder.answers.setText(String.valueOf(feedItem.getAnswers()));
            } else {
                questionHolder.answers.setVisibility(View.GONE);
            }
            // Any nonzero status shows the answered icon; the image is cleared otherwise so a
            // reused card does not keep it.
            if (feedItem.getStatus() != 0) {
                questionHolder.status.setImageResource(R.drawable.ic_answer_yes);
            } else {
                questionHolder.status.setImageDrawable(null);
            }

            questionHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mediaStreamIntent = new Intent(mContext, QuestionPage.class);
                    mediaStreamIntent.putExtra("id", feedItem.getId());
                    // The attachment extras are added only when the item has an attachment name,
                    // and the id goes along with it.
                    if (feedItem.getAttachName() != null) {
                        mediaStreamIntent.putExtra("aId", feedItem.getAttachId());
                        mediaStreamIntent.putExtra("aTitle", feedItem.getAttachName());
                    }
                    mContext.startActivity(mediaStreamIntent);
                }
            });
        } else if (holder instanceof QuestionHeader) {
            headerHolder = (QuestionHeader) holder;
            // Only a logged-in user gets the add-question action. Otherwise the header layout and
            // its shadow are removed from the layout, until a bind after a login shows them again.
            if (!dbLoginId.isEmpty()) {
                headerHolder.layout.setVisibility(View.VISIBLE);
                headerHolder.shadow.setVisibility(View.VISIBLE);
                headerHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, QuestionAdd.class);
                        intent.putExtra("title", attachName);
                        intent.putExtra("id", attachId);
                        ((Activity) mContext).startActivityForResult(intent, 1);
                    }
                });
            } else {
                headerHolder.layout.setVisibility(View.GONE);
                headerHolder.shadow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still shows the header.
        return (feedItemList.size() + 1);
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Called once new items are in place, so the next scroll near the end can request another
     * load.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }
}
