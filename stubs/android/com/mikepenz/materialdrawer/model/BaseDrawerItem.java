// Stand-in for MaterialDrawer's common item base: identifier, name, icon, selectable, and a row
// built in code (icon, name, badge, expand arrow).
package com.mikepenz.materialdrawer.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.materialdrawer.holder.ColorHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

@SuppressWarnings("unchecked")
public abstract class BaseDrawerItem<T> implements IDrawerItem<BaseDrawerItem.ViewHolder>, Nameable {
    protected long identifier = -1;
    protected StringHolder name;
    protected int icon;
    protected boolean selectable = true;
    protected ColorHolder textColor;
    protected ColorHolder iconColor;

    public T withIdentifier(long identifier) {
        this.identifier = identifier;
        return (T) this;
    }

    public T withName(String name) {
        this.name = new StringHolder(name);
        return (T) this;
    }

    public T withVectorIcon(int iconRes) {
        this.icon = iconRes;
        return (T) this;
    }

    public T withSelectable(boolean selectable) {
        this.selectable = selectable;
        return (T) this;
    }

    @Override
    public long getIdentifier() {
        return identifier;
    }

    @Override
    public StringHolder getName() {
        return name;
    }

    /**
     * This stub always gives true, whereas MaterialDrawer's items keep an enabled flag that
     * withEnabled can turn off.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    public static int themeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.GRAY);
        a.recycle();
        return color;
    }

    @Override
    public ViewHolder getViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight((int) (48 * density));
        row.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewHolder holder = new ViewHolder(row);
        holder.icon = new ImageView(context);
        row.addView(holder.icon, new LinearLayout.LayoutParams((int) (24 * density), (int) (24 * density)));
        holder.name = new TextView(context);
        holder.name.setTextSize(14);
        holder.name.setSingleLine();
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nameParams.leftMargin = (int) (32 * density);
        row.addView(holder.name, nameParams);
        holder.badge = new TextView(context);
        holder.badge.setTextSize(12);
        row.addView(holder.badge);
        holder.arrow = new ImageView(context);
        row.addView(holder.arrow, new LinearLayout.LayoutParams((int) (16 * density), (int) (16 * density)));
        return holder;
    }

    @Override
    public void bindView(ViewHolder holder) {
        Context context = holder.itemView.getContext();
        holder.icon.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
        if (icon != 0) holder.icon.setImageResource(icon);
        if (iconColor != null) holder.icon.setColorFilter(iconColor.color(context));
        else holder.icon.clearColorFilter();
        holder.name.setText(name != null ? name.toString() : null);
        holder.name.setTextColor(textColor != null ? textColor.color(context) : themeColor(context, android.R.attr.textColorPrimary));
        holder.badge.setVisibility(View.GONE);
        holder.arrow.setVisibility(View.GONE);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView badge;
        public ImageView arrow;

        public ViewHolder(View view) {
            super(view);
        }
    }
}
