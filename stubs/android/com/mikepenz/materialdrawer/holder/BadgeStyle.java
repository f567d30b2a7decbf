// Stand-in for MaterialDrawer's badge look: text and background colour, rounded corners (dp)
// and left/right padding (dp).
package com.mikepenz.materialdrawer.holder;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

public class BadgeStyle {
    private ColorHolder textColor = ColorHolder.fromColor(Color.WHITE);
    private ColorHolder color = ColorHolder.fromColor(Color.GRAY);
    private int corners = 2;
    private int paddingLeftRightDp = 4;

    public BadgeStyle withTextColor(int textColor) {
        this.textColor = ColorHolder.fromColor(textColor);
        return this;
    }

    public BadgeStyle withTextColorRes(int textColorRes) {
        this.textColor = ColorHolder.fromColorRes(textColorRes);
        return this;
    }

    public BadgeStyle withColor(int color) {
        this.color = ColorHolder.fromColor(color);
        return this;
    }

    public BadgeStyle withColorRes(int colorRes) {
        this.color = ColorHolder.fromColorRes(colorRes);
        return this;
    }

    public BadgeStyle withCorners(int corners) {
        this.corners = corners;
        return this;
    }

    public BadgeStyle withPaddingLeftRightDp(int paddingLeftRightDp) {
        this.paddingLeftRightDp = paddingLeftRightDp;
        return this;
    }

    public void style(TextView badge) {
        float density = badge.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(color.color(badge.getContext()));
        background.setCornerRadius(corners * density);
        badge.setBackground(background);
        badge.setTextColor(textColor.color(badge.getContext()));
        int padding = (int) (paddingLeftRightDp * density);
        badge.setPadding(padding, 0, padding, 0);
    }
}
