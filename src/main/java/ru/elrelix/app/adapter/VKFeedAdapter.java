/*
 * Binds a list of VKFeedItem entries into VKFeed holders inflated from item_vkfeed, one card per
 * entry. Each bind fills the text, renders the entry's seconds-based timestamp in the device time
 * zone, loads either the photo or the video thumbnail through Picasso with a placeholder, and
 * toggles the repost, video and link markers. Tapping a card opens the entry's wall post with an
 * ACTION_VIEW intent, so the stored Context must be able to start activities.
 */
package ru.elrelix.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import ru.elrelix.app.R;
import ru.elrelix.app.holder.VKFeed;
import ru.elrelix.app.model.VKFeedItem;

public class VKFeedAdapter extends RecyclerView.Adapter<VKFeed> {

    private ArrayList<VKFeedItem> itemsList;
    private Context mContext;

    public VKFeedAdapter(Context context, ArrayList<VKFeedItem> itemsList) {
        this.itemsList = itemsList;
        this.mContext = context;
    }

    @Override
    public VKFeed onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_vkfeed, viewGroup, false);
        return new VKFeed(v);
    }

    @Override
    public void onBindViewHolder(VKFeed holder, int position) {

        final VKFeedItem singleItem = itemsList.get(position);
        holder.text.setText(singleItem.getText());
        holder.cardView.setPreventCornerOverlap(false);
        // getDate() must hold whole seconds as decimal text; a null or non-numeric value makes
        // parseLong throw and the bind fails. For example "90" becomes 90000 ms.
        long unixSeconds = Long.parseLong(singleItem.getDate());
        Date date = new Date(unixSeconds * 1000L); // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy в HH:mm"); // the format of your date
        sdf.setTimeZone(TimeZone.getDefault()); // give a timezone reference for formatting
        String formattedDate = sdf.format(date);
        holder.date.setText(formattedDate);

        // Every branch sets visibility explicitly because holders are recycled and may arrive with
        // the image hidden; a photo wins over a video thumbnail.
        if (singleItem.getImage() != null) {
            holder.image.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(singleItem.getImage()).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(holder.image);
        } else if (singleItem.getImage() == null && singleItem.getVideoImage() != null) {
            holder.image.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(singleItem.getVideoImage()).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        if (singleItem.getRepost()) {
            holder.repost.setVisibility(View.VISIBLE);
        } else {
            holder.repost.setVisibility(View.GONE);
        }

        // The video marker follows the thumbnail alone, so it shows even when a photo took the
        // image slot.
        if (singleItem.getVideoImage() != null) {
            holder.video.setVisibility(View.VISIBLE);
        } else {
            holder.video.setVisibility(View.GONE);
        }

        if (singleItem.getVideoUrl() != null) {
            holder.link.setVisibility(View.VISIBLE);
        } else {
            holder.link.setVisibility(View.GONE);
        }

        // Click event for all items
        holder.layout.setOnClickListener(new View.OnClickListener() {
            // The address is a fixed wall prefix followed by the item id; startActivity throws
            // ActivityNotFoundException if nothing handles it.
            @Override
            public void onClick(View v) {
                // handle single item click
                mContext.startActivity(
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://vk.com/wall-10000000_" + singleItem.getId()))
                );
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is reported as empty.
        return (null != itemsList ? itemsList.size() : 0);
    }
}
