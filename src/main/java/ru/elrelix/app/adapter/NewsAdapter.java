/*
 * Binds a list of NewsItem to a RecyclerView and drives paging. The constructor hooks a scroll
 * listener when the layout manager is a LinearLayoutManager. That listener calls onLoadMore once
 * the last visible position comes within visibleThreshold of the item count. The loading flag
 * blocks further calls until the owner appends items and calls setLoaded, so the order is: set the
 * listener, load, notify, then setLoaded. Posters come from Picasso, with the placeholder used
 * both while loading and on error.
 */
package ru.elrelix.app.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.NewsItem;

/**
 * One card per news post (poster and title); a tap opens the post. Scrolling near the end asks the
 * listener for the next page, once until setLoaded().
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsHolder> {
    private List<NewsItem> feedItemList;
    private Context mContext;

    /**
     * Null until setOnLoadMoreListener; hitting the threshold without a listener still sets
     * loading.
     */
    private OnLoadMoreListener onLoadMoreListener;
    private boolean loading;
    /**
     * With 1, the request fires only when the last item is visible: 20 items need lastVisibleItem
     * 19, since 20 <= 19 + 1, while 18 gives 20 <= 19, which is false.
     */
    private int visibleThreshold = 1;
    private int lastVisibleItem, totalItemCount;

    public NewsAdapter(Context context, List<NewsItem> feedItemList, RecyclerView recyclerView) {
        this.feedItemList = feedItemList;
        this.mContext = context;

        // With any other layout manager no scroll listener is added, and no further page is ever
        // asked for.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // An empty list reports lastVisibleItem -1, so 0 <= -1 + 1 would pass; the
                    // count check keeps an empty list from asking.
                    if (!loading && totalItemCount > 0 && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set after the call, so until setLoaded runs, further scrolls do not call
                        // the listener again.
                        loading = true;
                    }
                }
            });
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Must be called after each page arrives, or the scroll listener never asks for another page.
     */
    public void setLoaded() {
        loading = false;
    }

    @Override
    public NewsHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_news, null);
        return new NewsHolder(v);
    }

    @Override
    public void onBindViewHolder(NewsHolder holder, int i) {
        final NewsItem feedItem = feedItemList.get(i);
        holder.title.setText(feedItem.getTitle());
        Picasso.with(mContext)
                .load(feedItem.getPoster())
                .error(R.drawable.placeholder)
                .placeholder(R.drawable.placeholder)
                .into(holder.poster);
        // Replaced on every bind, so a recycled holder opens the post it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.openCustomTabs(mContext, Uri.parse(feedItem.getLink()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Looks its views up once per inflated row, so binding only sets text, image and listener.
     */
    static class NewsHolder extends RecyclerView.ViewHolder {
        ImageView poster;
        TextView title;

        NewsHolder(View v) {
            super(v);
            poster = (ImageView) v.findViewById(R.id.poster);
            title = (TextView) v.findViewById(R.id.title);
        }
    }
}
