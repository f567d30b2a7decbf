// Stand-in for MaterialDrawer's primary item: a row with icon, name and an optional badge.
package com.mikepenz.materialdrawer.model;

import android.view.View;

import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.ColorHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;

public class PrimaryDrawerItem extends BaseDrawerItem<PrimaryDrawerItem> {
    private StringHolder badge;
    private BadgeStyle badgeStyle = new BadgeStyle();

    public PrimaryDrawerItem withBadge(StringHolder badge) {
        this.badge = badge;
        return this;
    }

    public PrimaryDrawerItem withBadgeStyle(BadgeStyle badgeStyle) {
        this.badgeStyle = badgeStyle;
        return this;
    }

    public PrimaryDrawerItem withTextColorRes(int textColorRes) {
        this.textColor = ColorHolder.fromColorRes(textColorRes);
        return this;
    }

    public PrimaryDrawerItem withIconColorRes(int iconColorRes) {
        this.iconColor = ColorHolder.fromColorRes(iconColorRes);
        return this;
    }

    @Override
    public void bindView(ViewHolder holder) {
        super.bindView(holder);
        if (badge != null) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(badge.toString());
            badgeStyle.style(holder.badge);
        }
    }
}
