/*
 * Holds a video card in a RecyclerView with the same ids and view types as Release: an image, an
 * inner layout and a card under the capitalised CardView id.
 */
package ru.elrelix.app.holder;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.elrelix.app.R;

public class YouTube extends RecyclerView.ViewHolder {

    public CardView cardView;
    public ImageView image;
    public LinearLayout layout;

    public YouTube(View itemView) {
        super(itemView);

        image=(ImageView)itemView.findViewById(R.id.image);
        layout=(LinearLayout)itemView.findViewById(R.id.layout);
        cardView=(CardView)itemView.findViewById(R.id.CardView);
    }
}
