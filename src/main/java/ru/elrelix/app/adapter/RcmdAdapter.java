/*
 * Shows recommendation rows with their ruTitle and title text and marks the first row with an
 * extra view. Tapping a row opens the details screen for that item's id.
 */
package ru.elrelix.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.elrelix.app.R;
import ru.elrelix.app.holder.RecommendPage;
import ru.elrelix.app.model.RecommendItem;
import ru.elrelix.app.ui.activity.Details;

public class RcmdAdapter extends RecyclerView.Adapter<RecommendPage>{

    private List<RecommendItem> itemsList;
    private Context mContext;

    public RcmdAdapter(Context context, List<RecommendItem> itemsList) {
        this.itemsList = itemsList;
        this.mContext = context;
    }

    @Override
    public RecommendPage onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_recommend, null);
        return new RecommendPage(v);
    }

    @Override
    public void onBindViewHolder(RecommendPage holder, int i) {
        final RecommendItem singleItem = itemsList.get(i);

        // A missing title clears its view, so a reused row does not keep another item's title.
        if(singleItem.getRuTitle() != null) {
            holder.ruTitle.setText(singleItem.getRuTitle());
        } else {
            holder.ruTitle.setText("");
        }
        if(singleItem.getTitle() != null) {
            holder.title.setText(singleItem.getTitle());
        } else {
            holder.title.setText("");
        }
        // The marker is set both ways because holders are reused: without the GONE branch a
        // recycled first row would keep it at another position.
        holder.firstPosition.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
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
        // A null list counts as zero rows, so the RecyclerView shows nothing.
        return (null != itemsList ? itemsList.size() : 0);
    }

}
