/*
 * Builds the rows of a ListView or similar widget from a list of TLinksItem values, showing name,
 * size, seed, leech and download text. Views are recycled: the first inflation finds the child
 * views once and stores them in a ViewHolder set as the row's tag, and later calls reuse that
 * holder. The episodes line appears only for items that have episode text.
 */
package ru.elrelix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.elrelix.app.R;
import ru.elrelix.app.model.TLinksItem;
import ru.elrelix.app.view.MediumTextView;

public class TLinksAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<TLinksItem> listData;

    public TLinksAdapter(Context context, ArrayList<TLinksItem> listData) {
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
        // The id is the row's position, so it changes if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a fresh row needs findViewById; a recycled row already carries its holder in the
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_torrent_link, null);
            holder = new ViewHolder();
            holder.name = (MediumTextView) convertView.findViewById(R.id.ruTitle);
            holder.size = (TextView) convertView.findViewById(R.id.size);
            holder.seed = (TextView) convertView.findViewById(R.id.seed);
            holder.leech = (TextView) convertView.findViewById(R.id.leech);
            holder.download = (TextView) convertView.findViewById(R.id.download);
            holder.episodes = (TextView) convertView.findViewById(R.id.episodes);
            holder.episodesLayout = (RelativeLayout) convertView.findViewById(R.id.episodesLayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TLinksItem linkItem = listData.get(position);

        holder.name.setText(linkItem.getName());
        holder.size.setText(linkItem.getSize());
        holder.seed.setText(linkItem.getSeed());
        holder.leech.setText(linkItem.getLeech());
        holder.download.setText(linkItem.getDownload());

        // Episodes are hidden when their text is the literal string "null"; the layout is set both
        // ways so a reused row does not keep the previous row's visibility.
        if (!linkItem.getEpisodes().equals("null")) {
            holder.episodesLayout.setVisibility(View.VISIBLE);
            holder.episodes.setText(linkItem.getEpisodes());
        } else {
            holder.episodesLayout.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds the row's child views so each reuse skips findViewById.
     */
    static class ViewHolder {
        MediumTextView name;
        TextView size, seed, leech, download, episodes;
        RelativeLayout episodesLayout;
    }

}
