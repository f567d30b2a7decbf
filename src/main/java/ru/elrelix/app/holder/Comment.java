/*
 * Holds the views of one comment row in a RecyclerView list. Each view is looked up once when the
 * holder is created, so binding a recycled row only sets values on these fields.
 */
package ru.elrelix.app.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.elrelix.app.R;

public class Comment extends RecyclerView.ViewHolder{

    public CircleImageView avatar;
    public TextView message;
    public TextView rating;
    public ImageView thumbUp;
    public ImageView thumbDown;
    public ImageView thumbsUpDown;
    public ImageView popup;
    public TextView info;

    /**
     * Each cast assumes the layout declares that id with that view type. A different type throws
     * ClassCastException here, and an id missing from the inflated layout leaves its field null.
     */
    public Comment(View itemView) {
        super(itemView);

        avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
        message = (TextView)itemView.findViewById(R.id.message);
        rating = (TextView)itemView.findViewById(R.id.rating);
        thumbUp = (ImageView) itemView.findViewById(R.id.thumb_up);
        thumbDown = (ImageView) itemView.findViewById(R.id.thumb_down);
        thumbsUpDown = (ImageView) itemView.findViewById(R.id.thumbs_up_down);
        popup = (ImageView) itemView.findViewById(R.id.popupmenu);
        info = (TextView)itemView.findViewById(R.id.info);
    }
}
