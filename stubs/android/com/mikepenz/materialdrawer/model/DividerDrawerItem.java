// Stand-in for MaterialDrawer's divider: a thin line that takes no clicks.
package com.mikepenz.materialdrawer.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class DividerDrawerItem extends BaseDrawerItem<DividerDrawerItem> {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public ViewHolder getViewHolder(ViewGroup parent) {
        float density = parent.getResources().getDisplayMetrics().density;
        View line = new View(parent.getContext());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) density));
        params.topMargin = params.bottomMargin = (int) (8 * density);
        line.setLayoutParams(params);
        line.setBackgroundColor(0x1F808080);
        return new ViewHolder(line);
    }

    @Override
    public void bindView(ViewHolder holder) {
    }
}
