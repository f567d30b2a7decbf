/*
 * Holds the views of one question entry in a RecyclerView list, looked up once at construction. It
 * has the same fields and ids as Question, except for the layout_title area.
 */
package ru.elrelix.app.holder;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.elrelix.app.R;

public class QuestionTitle extends RecyclerView.ViewHolder{

    public ImageView avatar;
    public ImageView status;
    public TextView title;
    public TextView answers;
    public TextView question;
    public TextView message;
    public TextView info;
    public CardView cardView;

    /**
     * The casts must match the layout's view types, or construction throws ClassCastException.
     */
    public QuestionTitle(View itemView) {
        super(itemView);
        avatar=(ImageView)itemView.findViewById(R.id.avatar);
        status=(ImageView)itemView.findViewById(R.id.status);
        title=(TextView)itemView.findViewById(R.id.title);
        answers=(TextView)itemView.findViewById(R.id.answers);
        question=(TextView)itemView.findViewById(R.id.question);
        message=(TextView)itemView.findViewById(R.id.message);
        info=(TextView)itemView.findViewById(R.id.info);
        cardView=(CardView)itemView.findViewById(R.id.cardView);
    }
}
