// Stand-in for MaterialDrawer's secondary item: a primary row with the theme's secondary text colour.
package com.mikepenz.materialdrawer.model;

public class SecondaryDrawerItem extends PrimaryDrawerItem {
    @Override
    public void bindView(ViewHolder holder) {
        super.bindView(holder);
        if (textColor == null) holder.name.setTextColor(themeColor(holder.itemView.getContext(), android.R.attr.textColorSecondary));
    }
}
