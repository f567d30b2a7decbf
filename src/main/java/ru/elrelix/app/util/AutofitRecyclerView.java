/*
 * Sizes a grid list to its width: after each measure, the GridLayoutManager it installed gets one
 * column per whole columnWidth that fits, and never fewer than one.
 */
package ru.elrelix.app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// A grid whose column count follows its width: as many columns of android:columnWidth as fit
public class AutofitRecyclerView extends RecyclerView {

    private GridLayoutManager manager;
    private int columnWidth = -1;

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.columnWidth});
        // Without android:columnWidth this stays -1, and the grid keeps its single starting
        // column.
        columnWidth = a.getDimensionPixelSize(0, -1);
        a.recycle();
        manager = new GridLayoutManager(context, 1);
        setLayoutManager(manager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0 && getLayoutManager() == manager) {
            // Integer division floors, so a 1080 px width with 300 px columns gives 3 columns, not
            // 4.
            manager.setSpanCount(Math.max(1, getMeasuredWidth() / columnWidth));
        }
    }
}
