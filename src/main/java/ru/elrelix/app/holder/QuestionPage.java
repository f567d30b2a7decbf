/*
 * Holds the views of one post on a question page in a RecyclerView, all found once at
 * construction. These are the author avatar, the title, message and info text, a rating with thumb
 * images, two popup menu icons, and the solved and rating layouts.
 */
package ru.elrelix.app.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.elrelix.app.R;

public class QuestionPage extends RecyclerView.ViewHolder {

    public RelativeLayout layoutTitle;
    public ImageView avatar;
    public TextView title;
    public TextView message;
    public TextView info;
    public TextView rating;
    public ImageView thumbUp;
    public ImageView thumbDown;
    public ImageView thumbsUpDown;
    /**
     * The two popup icons come from separate ids, popupmenu_title and popupmenu_rating, so the row
     * holds one icon for each area instead of a single popup field.
     */
    public ImageView popupTitle;
    public ImageView popupRating;
    public RelativeLayout solved;
    public RelativeLayout layoutRating;

    /**
     * Every id must exist in the inflated layout with the cast type. A missing id leaves its field
     * null, and a different view type throws ClassCastException.
     */
    public QuestionPage(View itemView) {
        super(itemView);
        avatar = (ImageView) itemView.findViewById(R.id.avatar);
        title = (TextView)itemView.findViewById(R.id.title);
        message = (TextView)itemView.findViewById(R.id.message);
        info = (TextView)itemView.findViewById(R.id.info);
        rating = (TextView)itemView.findViewById(R.id.rating);
        thumbUp = (ImageView) itemView.findViewById(R.id.thumb_up);
        thumbDown = (ImageView) itemView.findViewById(R.id.thumb_down);
        thumbsUpDown = (ImageView) itemView.findViewById(R.id.thumbs_up_down);
        popupTitle = (ImageView) itemView.findViewById(R.id.popupmenu_title);
        popupRating = (ImageView) itemView.findViewById(R.id.popupmenu_rating);
        layoutTitle = (RelativeLayout) itemView.findViewById(R.id.layout_title);
        solved = (RelativeLayout)itemView.findViewById(R.id.solved);
        layoutRating = (RelativeLayout)itemView.findViewById(R.id.layout_rating);
    }
}
