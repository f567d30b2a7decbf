// Stand-in for MaterialDrawer's drawer: a support DrawerLayout whose start panel holds the
// account header and a RecyclerView of the items. A click on an item selects it (if selectable)
// or expands/collapses it, then calls the app's listener with that item.
package com.mikepenz.materialdrawer;

import android.graphics.Color;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class Drawer {
    private final DrawerLayout drawerLayout;
    private final RecyclerView recyclerView;
    private final List<IDrawerItem> items;
    private final List<IDrawerItem> shown = new ArrayList<>();
    private final OnDrawerItemClickListener onClick;
    private final OnDrawerItemLongClickListener onLongClick;
    private long selected = -1;

    Drawer(DrawerLayout drawerLayout, RecyclerView recyclerView, List<IDrawerItem> items,
           OnDrawerItemClickListener onClick, OnDrawerItemLongClickListener onLongClick) {
        this.drawerLayout = drawerLayout;
        this.recyclerView = recyclerView;
        this.items = items;
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        recyclerView.setAdapter(new Adapter());
        refresh();
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    // null removes the badge
    public void updateBadge(long identifier, StringHolder badge) {
        List<IDrawerItem> all = new ArrayList<>();
        for (IDrawerItem item : items) {
            all.add(item);
            if (item instanceof ExpandableDrawerItem) all.addAll(((ExpandableDrawerItem) item).getSubItems());
        }
        for (IDrawerItem item : all)
            if (item.getIdentifier() == identifier && item instanceof PrimaryDrawerItem)
                ((PrimaryDrawerItem) item).withBadge(badge);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void refresh() {
        shown.clear();
        for (IDrawerItem item : items) {
            shown.add(item);
            if (item instanceof ExpandableDrawerItem && ((ExpandableDrawerItem) item).isExpanded())
                shown.addAll(((ExpandableDrawerItem) item).getSubItems());
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void click(View view, IDrawerItem item) {
        int position = shown.indexOf(item);
        if (item instanceof ExpandableDrawerItem) {
            ExpandableDrawerItem expandable = (ExpandableDrawerItem) item;
            expandable.withIsExpanded(!expandable.isExpanded());
            refresh();
        } else if (item.isSelectable()) {
            selected = item.getIdentifier();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        // The listener's boolean result is ignored here and the drawer stays open after every
        // click, unlike MaterialDrawer, where a listener that returns false lets the drawer close
        // itself.
        if (onClick != null) onClick.onItemClick(view, position, item);
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // one view type per item class, each with an item of that class to make its rows
        private final List<IDrawerItem> types = new ArrayList<>();

        @Override
        public int getItemCount() {
            return shown.size();
        }

        @Override
        public int getItemViewType(int position) {
            IDrawerItem item = shown.get(position);
            for (int i = 0; i < types.size(); i++)
                if (types.get(i).getClass() == item.getClass()) return i;
            types.add(item);
            return types.size() - 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return types.get(viewType).getViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final IDrawerItem item = shown.get(position);
            if (item.isEnabled()) {
                holder.itemView.setBackgroundColor(item.isSelectable() && item.getIdentifier() == selected ? 0x22808080 : Color.TRANSPARENT);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        click(v, item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return onLongClick != null && onLongClick.onItemLongClick(v, shown.indexOf(item), item);
                    }
                });
            }
            item.bindView(holder);
        }
    }

    public interface OnDrawerItemClickListener {
        boolean onItemClick(View view, int position, IDrawerItem drawerItem);
    }

    public interface OnDrawerItemLongClickListener {
        boolean onItemLongClick(View view, int position, IDrawerItem drawerItem);
    }
}
