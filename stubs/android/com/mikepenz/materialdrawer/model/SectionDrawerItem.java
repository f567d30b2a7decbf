// Stand-in for MaterialDrawer's section header: a caption row that takes no clicks.
package com.mikepenz.materialdrawer.model;

import android.graphics.Typeface;
import android.widget.LinearLayout;

public class SectionDrawerItem extends BaseDrawerItem<SectionDrawerItem> {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public void bindView(ViewHolder holder) {
        super.bindView(holder);
        holder.name.setTypeface(Typeface.DEFAULT_BOLD);
        ((LinearLayout.LayoutParams) holder.name.getLayoutParams()).leftMargin = 0;
        holder.name.setTextColor(themeColor(holder.itemView.getContext(), android.R.attr.textColorSecondary));
    }
}
