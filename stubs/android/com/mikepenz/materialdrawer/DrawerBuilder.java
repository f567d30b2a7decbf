// Stand-in for MaterialDrawer's drawer builder: wraps the activity's content view in a support
// DrawerLayout with a start panel (account header on top, the item list below).
package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mikepenz.materialdrawer.model.BaseDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawerBuilder {
    private Activity activity;
    private boolean fullscreen;
    private AccountHeader accountHeader;
    private final List<IDrawerItem> items = new ArrayList<>();
    private Drawer.OnDrawerItemClickListener onClick;
    private Drawer.OnDrawerItemLongClickListener onLongClick;

    public DrawerBuilder withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public DrawerBuilder withFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        return this;
    }

    // rows are matched by position; the list has no stable ids to keep
    public DrawerBuilder withHasStableIds(boolean hasStableIds) {
        // The flag is dropped in this stub, whereas MaterialDrawer passes it on to its adapter's
        // setHasStableIds.
        return this;
    }

    public DrawerBuilder withAccountHeader(AccountHeader accountHeader) {
        this.accountHeader = accountHeader;
        return this;
    }

    public DrawerBuilder addDrawerItems(IDrawerItem... drawerItems) {
        items.addAll(Arrays.asList(drawerItems));
        return this;
    }

    public DrawerBuilder withOnDrawerItemClickListener(Drawer.OnDrawerItemClickListener listener) {
        this.onClick = listener;
        return this;
    }

    public DrawerBuilder withOnDrawerItemLongClickListener(Drawer.OnDrawerItemLongClickListener listener) {
        this.onLongClick = listener;
        return this;
    }

    public Drawer build() {
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = root.getChildAt(0);
        DrawerLayout drawerLayout = new DrawerLayout(activity);
        drawerLayout.setFitsSystemWindows(!fullscreen);
        if (content != null) {
            root.removeView(content);
            drawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);
        panel.setBackgroundColor(BaseDrawerItem.themeColor(activity, android.R.attr.colorBackground));
        if (accountHeader != null) panel.addView(accountHeader.view);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        panel.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        float density = activity.getResources().getDisplayMetrics().density;
        int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - (int) (56 * density), (int) (320 * density));
        drawerLayout.addView(panel, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));

        root.addView(drawerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new Drawer(drawerLayout, recyclerView, items, onClick, onLongClick);
    }
}
