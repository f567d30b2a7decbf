// Stand-in for MaterialDrawer's colour holder: a colour given as a value or as a resource.
package com.mikepenz.materialdrawer.holder;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class ColorHolder {
    private int color;
    private int colorRes;

    public static ColorHolder fromColor(int color) {
        ColorHolder holder = new ColorHolder();
        holder.color = color;
        return holder;
    }

    public static ColorHolder fromColorRes(int colorRes) {
        ColorHolder holder = new ColorHolder();
        holder.colorRes = colorRes;
        return holder;
    }

    public int color(Context context) {
        return colorRes != 0 ? ContextCompat.getColor(context, colorRes) : color;
    }

    public void applyToBackground(View view) {
        view.setBackgroundColor(color(view.getContext()));
    }
}
