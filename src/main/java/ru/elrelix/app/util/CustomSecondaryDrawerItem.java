/*
 * A MaterialDrawer primary item that can also paint a background colour on its row. The overridden
 * colour setters return this subtype, so a fluent chain keeps access to the background setters.
 * bindView first lets the parent do its normal binding and then paints the background.
 */
package ru.elrelix.app.util;

import com.mikepenz.materialdrawer.holder.ColorHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

public class CustomSecondaryDrawerItem extends PrimaryDrawerItem {
    private ColorHolder background;

    public CustomSecondaryDrawerItem withBackgroundColor(int color) {
        this.background = ColorHolder.fromColor(color);
        return this;
    }

    public CustomSecondaryDrawerItem withBackgroundRes(int backgroundRes) {
        this.background = ColorHolder.fromColorRes(backgroundRes);
        return this;
    }

    @Override
    public CustomSecondaryDrawerItem withTextColorRes(int textColorRes) {
        this.textColor = ColorHolder.fromColorRes(textColorRes);
        return this;
    }

    @Override
    public CustomSecondaryDrawerItem withIconColorRes(int iconColorRes) {
        this.iconColor = ColorHolder.fromColorRes(iconColorRes);
        return this;
    }

    @Override
    public void bindView(ViewHolder viewHolder) {
        super.bindView(viewHolder);

        // The background stays null until one of the two background setters runs, so a plain item
        // keeps the library's default background.
        if (this.background != null) {
            this.background.applyToBackground(viewHolder.itemView);
        }
    }
}
