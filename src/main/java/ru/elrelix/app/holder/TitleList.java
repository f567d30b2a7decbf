/*
 * Holds one title card in a RecyclerView list, with image, title, episode, description, genre,
 * popup menu icon and card, all found once at construction.
 */
package ru.elrelix.app.holder;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.elrelix.app.R;

public class TitleList extends RecyclerView.ViewHolder{

    public ImageView image;
    public TextView title;
    public TextView episode;
    public TextView description;
    public TextView genre;
    public ImageView popupmenu;
    public CardView cardView;

    public TitleList(View itemView) {
        super(itemView);

        image=(ImageView)itemView.findViewById(R.id.image);
        // title is read from the ruTitle id and description from the generic textView id, so these
        // field names differ from the layout ids.
        title=(TextView)itemView.findViewById(R.id.ruTitle);
        episode=(TextView)itemView.findViewById(R.id.episode);
        description=(TextView)itemView.findViewById(R.id.textView);
        genre=(TextView)itemView.findViewById(R.id.genre);
        popupmenu=(ImageView)itemView.findViewById(R.id.popupmenu);
        cardView=(CardView)itemView.findViewById(R.id.cardView);
    }
}
