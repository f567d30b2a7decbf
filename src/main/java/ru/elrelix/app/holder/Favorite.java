/*
 * Holds the views of one favorites card in a RecyclerView. They are found once at construction, so
 * a recycled row is rebound without new lookups.
 */
package ru.elrelix.app.holder;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.elrelix.app.R;
import ru.elrelix.app.view.MediumTextView;

public class Favorite extends RecyclerView.ViewHolder {

    public MediumTextView title;
    public TextView year;
    public TextView episode;
    public TextView grade;
    public TextView genre;
    public TextView desc;
    public ImageView image;
    public ImageView popupmenu;
    public LinearLayout layout;
    public CardView cardView;

    public Favorite(View itemView) {
        super(itemView);

        // The title is found under the ruTitle id and cast to the app's MediumTextView, so the
        // layout must declare that custom view under this id, not a plain TextView.
        title=(MediumTextView)itemView.findViewById(R.id.ruTitle);
        year=(TextView)itemView.findViewById(R.id.year);
        episode=(TextView)itemView.findViewById(R.id.episode);
        grade=(TextView)itemView.findViewById(R.id.grade);
        genre=(TextView)itemView.findViewById(R.id.genre);
        // The desc field is filled from the description id.
        desc=(TextView)itemView.findViewById(R.id.description);
        image=(ImageView)itemView.findViewById(R.id.image);
        popupmenu=(ImageView)itemView.findViewById(R.id.popupmenu);
        layout=(LinearLayout)itemView.findViewById(R.id.layout);
        cardView=(CardView)itemView.findViewById(R.id.cardView);
    }
}
