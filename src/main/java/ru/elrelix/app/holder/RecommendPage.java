/*
 * Holds one recommendation row in a RecyclerView: container layout, a ruTitle text, a title text
 * and the image under position_first, all found once.
 */
package ru.elrelix.app.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.elrelix.app.R;

public class RecommendPage extends RecyclerView.ViewHolder{

    public RelativeLayout layout;
    public TextView ruTitle;
    public TextView title;
    public ImageView firstPosition;

    public RecommendPage(View v) {
        super(v);
        layout = (RelativeLayout)v.findViewById(R.id.layout);
        ruTitle=(TextView)v.findViewById(R.id.ruTitle);
        title=(TextView)v.findViewById(R.id.title);
        firstPosition=(ImageView)v.findViewById(R.id.position_first);
    }
}
