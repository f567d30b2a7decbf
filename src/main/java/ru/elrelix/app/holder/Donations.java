/*
 * Holds one donor row for a RecyclerView: its container layout, name, amount and the image under
 * the position_first id, all found once at construction.
 */
package ru.elrelix.app.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.elrelix.app.R;

public class Donations extends RecyclerView.ViewHolder{

    public RelativeLayout layout;
    public TextView name;
    public TextView amount;
    public ImageView firstPosition;

    /**
     * Throws ClassCastException if the layout uses other view types for these ids.
     */
    public Donations(View v) {
        super(v);
        layout = (RelativeLayout)v.findViewById(R.id.layout);
        name = (TextView)v.findViewById(R.id.name);
        amount = (TextView)v.findViewById(R.id.amount);
        firstPosition = (ImageView)v.findViewById(R.id.position_first);
    }
}
