/*
 * Holds the header row of the question list: its layout, a pencil image and a shadow view.
 */
package ru.elrelix.app.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.elrelix.app.R;

public class QuestionHeader extends RecyclerView.ViewHolder{

    public RelativeLayout layout;
    public View shadow;
    public ImageView pencil;

    public QuestionHeader(View itemView) {
        super(itemView);
        layout=(RelativeLayout)itemView.findViewById(R.id.layout);
        pencil=(ImageView)itemView.findViewById(R.id.imagePencil);
        // shadow is kept as a plain View without a cast, so any view type can carry the shadow id.
        shadow = itemView.findViewById(R.id.shadow);
    }
}
