// Stand-in for MaterialDrawer's item interface: an entry of the drawer list that makes and
// fills its own row.
package com.mikepenz.materialdrawer.model.interfaces;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface IDrawerItem<VH extends RecyclerView.ViewHolder> {
    long getIdentifier();

    // false for rows that take no clicks (sections, dividers)
    boolean isEnabled();

    boolean isSelectable();

    VH getViewHolder(ViewGroup parent);

    void bindView(VH holder);
}
