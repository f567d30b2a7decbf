/*
 * Shows TorrentItem entries as grid cards with a thumbnail and an HTML-rendered title, reusing the
 * TitleList holder. Tapping a card opens a TorrentsDialog for that item's id. This requires the
 * adapter's context to be the Torrents activity, because the fragment manager is taken from it by
 * a cast.
 */
package ru.elrelix.app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.util.List;

import ru.elrelix.app.R;
import ru.elrelix.app.holder.TitleList;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.TorrentItem;
import ru.elrelix.app.ui.activity.Torrents;
import ru.elrelix.app.ui.fragment.TorrentsDialog;

public class TorrentsAdapter extends RecyclerView.Adapter<TitleList> {

  private List<TorrentItem> feedItemList;
  private String[] mActionName;
  private Context mContext;
  private int visibleThreshold = 1;
  private int lastVisibleItem, totalItemCount;
  private boolean loading;
  private OnLoadMoreListener onLoadMoreListener;

  public TorrentsAdapter(Context context, List<TorrentItem> feedItemList) {
    this.feedItemList = feedItemList;
    this.mContext = context;
  }

  @Override
  public TitleList onCreateViewHolder(ViewGroup viewGroup, int i) {
    View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_torrent_grid, viewGroup, false);

    return new TitleList(itemView);
  }

  @Override
  public void onBindViewHolder(TitleList feedListRowHolder, int i) {
    feedListRowHolder.cardView.setPreventCornerOverlap(false);

    final TorrentItem feedItem = feedItemList.get(i);

    // The placeholder is shown while the image loads and stays if loading fails.
    Picasso.with(mContext).load(feedItem.getThumbnail())
        .error(R.drawable.placeholder)
        .placeholder(R.drawable.placeholder)
        .into(feedListRowHolder.image);

    feedListRowHolder.title.setText(Html.fromHtml(feedItem.getTitle()));

    feedListRowHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


              // The cast throws ClassCastException for any context other than a Torrents activity.
              FragmentManager fm = ((Torrents) mContext).getSupportFragmentManager();
              TorrentsDialog torrentsDialog = new TorrentsDialog();
              Bundle b = new Bundle();
              // The dialog receives only the item id, under the key "id".
              b.putString("id", feedItem.getId());
              torrentsDialog.setArguments(b);
              torrentsDialog.show(fm, "dialog");

            }
          });

  }

  @Override
  public int getItemCount() {
    // A null list counts as empty.
    return (null != feedItemList ? feedItemList.size() : 0);
  }

}
