// Stand-in for MaterialDrawer's expandable item: a row with an arrow whose sub-items the drawer
// shows below it while it is expanded; a click toggles it.
package com.mikepenz.materialdrawer.model;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.View;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.Arrays;
import java.util.List;

public class ExpandableDrawerItem extends BaseDrawerItem<ExpandableDrawerItem> {
    private int arrowColor = 0xFF808080;
    private boolean expanded;
    private List<IDrawerItem> subItems;

    public ExpandableDrawerItem withArrowColor(int arrowColor) {
        this.arrowColor = arrowColor;
        return this;
    }

    public ExpandableDrawerItem withIsExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    public ExpandableDrawerItem withSubItems(IDrawerItem... subItems) {
        this.subItems = Arrays.asList(subItems);
        return this;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public List<IDrawerItem> getSubItems() {
        return subItems;
    }

    @Override
    public void bindView(ViewHolder holder) {
        super.bindView(holder);
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(10, 0);
        path.lineTo(5, 6);
        path.close();
        ShapeDrawable arrow = new ShapeDrawable(new PathShape(path, 10, 6));
        arrow.setIntrinsicWidth(10);
        arrow.setIntrinsicHeight(6);
        arrow.getPaint().setColor(arrowColor);
        arrow.getPaint().setStyle(Paint.Style.FILL);
        holder.arrow.setImageDrawable(arrow);
        holder.arrow.setRotation(expanded ? 180 : 0);
        holder.arrow.setVisibility(View.VISIBLE);
    }
}
