/*
 * Holds the list header row, which carries only a ViewPager found once under the pager id.
 */
package ru.elrelix.app.holder;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.elrelix.app.R;

public class TitleListHeader extends RecyclerView.ViewHolder{

    public ViewPager pager;

    public TitleListHeader(View itemView) {
        super(itemView);
        pager = (ViewPager)itemView.findViewById(R.id.pager);
    }
}
