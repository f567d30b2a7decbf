/*
 * Shows each release's thumbnail in a card; tapping a card opens the details screen with that
 * release's id.
 */
package ru.elrelix.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.elrelix.app.R;
import ru.elrelix.app.holder.Release;
import ru.elrelix.app.model.ReleaseItem;
import ru.elrelix.app.ui.activity.Details;

public class ReleaseAdapter extends RecyclerView.Adapter<Release>{

    private ArrayList<ReleaseItem> itemsList;
    private Context mContext;

    public ReleaseAdapter(Context context, ArrayList<ReleaseItem> itemsList) {
        this.itemsList = itemsList;
        this.mContext = context;
    }

    @Override
    public Release onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_release, null);
        return new Release(v);
    }

    @Override
    public void onBindViewHolder(Release holder, int i) {
        final ReleaseItem singleItem = itemsList.get(i);

        // Turning off corner-overlap prevention avoids the extra inner padding that CardView
        // otherwise adds on older platform versions.
        holder.cardView.setPreventCornerOverlap(false);

        // Picasso shows the placeholder while loading and also when the load fails, so a card
        // never shows a stale or empty image.
        Picasso.with(mContext)
                .load(singleItem.getThumbnail())
                .error(R.drawable.placeholder)
                .placeholder(R.drawable.placeholder)
                .into(holder.image);
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, Details.class);
                intent.putExtra("id", singleItem.getId());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (null != itemsList ? itemsList.size() : 0);
    }

}
