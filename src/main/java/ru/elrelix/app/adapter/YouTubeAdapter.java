/*
 * Binds a list of YouTubeItem to a RecyclerView, one item_release card per video, held in the
 * YouTube view holder. Each bind loads the item's thumbnail through Picasso, showing the
 * placeholder while loading and on failure. It also sets a click listener on the holder's layout
 * that sends an ACTION_VIEW intent for a watch URL built from the item's id.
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

import java.util.ArrayList;

import ru.elrelix.app.R;
import ru.elrelix.app.holder.YouTube;
import ru.elrelix.app.model.YouTubeItem;

/**
 * Adapter for video thumbnails. Tapping one opens the video on YouTube.
 */
public class YouTubeAdapter extends RecyclerView.Adapter<YouTube>{

    private ArrayList<YouTubeItem> itemsList;
    private Context mContext;

    public YouTubeAdapter(Context context, ArrayList<YouTubeItem> itemsList) {
        this.itemsList = itemsList;
        this.mContext = context;
    }

    @Override
    public YouTube onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_release, null);
        return new YouTube(v);
    }

    @Override
    public void onBindViewHolder(YouTube holder, int i) {
        final YouTubeItem singleItem = itemsList.get(i);

        // Turns off the inner padding CardView can add to keep content clear of its rounded
        // corners, so the thumbnail reaches the card edges.
        holder.cardView.setPreventCornerOverlap(false);
        Picasso.with(mContext)
                .load(singleItem.getThumbnail())
                .error(R.drawable.placeholder)
                .placeholder(R.drawable.placeholder)
                .into(holder.image);
        // Set on every bind, so a recycled holder opens the video it shows now.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + singleItem.getId())));
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list is null when the request failed.
        return (null != itemsList ? itemsList.size() : 0);
    }

}
