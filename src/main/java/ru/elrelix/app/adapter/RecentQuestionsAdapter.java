/*
 * Feeds a ListView from a list of RecentQuestionsItem, showing each question, its answer count
 * and, for solved ones, a check image. getView recycles rows through a ViewHolder stored in the
 * view's tag, so findViewById runs only when a row is first inflated. The list is held by
 * reference, so changes to it show once the owner notifies the adapter.
 */
package ru.elrelix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.elrelix.app.R;
import ru.elrelix.app.model.RecentQuestionsItem;

/**
 * ListView adapter for the recent questions of a title: the question, its answer count and the
 * solved mark.
 */
public class RecentQuestionsAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<RecentQuestionsItem> listData;

    public RecentQuestionsAdapter(Context context, ArrayList<RecentQuestionsItem> listData) {
        this.listData = listData;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_recent_question, null);
            holder = new ViewHolder();
            holder.question = (TextView) convertView.findViewById(R.id.question);
            holder.answers = (TextView) convertView.findViewById(R.id.answers);
            holder.status = (ImageView) convertView.findViewById(R.id.status);
            // The else branch relies on every inflated row carrying its holder in the tag.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RecentQuestionsItem item = listData.get(position);
        holder.question.setText(item.getQuestion());
        // getAnswers returns a String, so setText shows it as text; an int here would be taken as
        // a resource id.
        holder.answers.setText(item.getAnswers());
        // Any nonzero status is a solved question, as in the question lists.
        if (item.getStatus() != 0) {
            holder.status.setImageResource(R.drawable.ic_answer_yes);
        } else {
            // Cleared for unsolved rows, since a recycled row may still show the mark from an
            // earlier question.
            holder.status.setImageDrawable(null);
        }
        return convertView;
    }

    /**
     * Caches the three child views of one row.
     */
    static class ViewHolder {
        TextView question;
        TextView answers;
        ImageView status;
    }
}
