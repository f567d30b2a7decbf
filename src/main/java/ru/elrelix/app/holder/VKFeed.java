/*
 * Holds the views of one VK wall post row, looked up by id once when the holder is built, so
 * binding code can set them directly. The repost, video and link fields are plain Views, so
 * binding can only show, hide or click them; text, date and image are typed for their content.
 */
package ru.elrelix.app.holder;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.elrelix.app.R;

/**
 * Row holder for a VK wall post: text, date, picture and the repost, video and link badges.
 */
public class VKFeed extends RecyclerView.ViewHolder {

    public CardView cardView;
    public View layout;
    public TextView text;
    public TextView date;
    public ImageView image;
    public View repost;
    public View video;
    public View link;

    public VKFeed(View itemView) {
        super(itemView);

        // Each lookup depends on the row layout using that id; a missing id leaves its field null.
        cardView=(CardView)itemView.findViewById(R.id.CardView);
        layout=itemView.findViewById(R.id.layout);
        text=(TextView)itemView.findViewById(R.id.text);
        date=(TextView)itemView.findViewById(R.id.date);
        image=(ImageView)itemView.findViewById(R.id.image);
        repost=itemView.findViewById(R.id.repost);
        video=itemView.findViewById(R.id.video);
        link=itemView.findViewById(R.id.link);
    }
}
