/*
 * Backs a single-choice ListView from two parallel lists, names and descriptions, matched by
 * position. Each row is the platform's simple_list_item_single_choice CheckedTextView, with its
 * text built as HTML: the name in bold and the description small on the next line. The count
 * follows names, so descriptions needs at least as many entries.
 */
package ru.elrelix.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Single-choice rows of a name with its description below; the ListView keeps the checked row.
 */
public class SingleListAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> names;
    private List<String> descriptions;

    public SingleListAdapter(Context context, List<String> names, List<String> descriptions) {
        this.mContext = context;
        this.names = names;
        this.descriptions = descriptions;
    }

    @Override
    public int getCount() {
        // Only names sets the count; a shorter descriptions list fails in getView at the first
        // missing position.
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of this platform layout is the CheckedTextView itself, which the cast when
            // setting the text relies on.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        ((CheckedTextView) convertView).setText(Html.fromHtml("<b>" + names.get(position) + "</b><br><small>" + descriptions.get(position) + "</small>"));
        return convertView;
    }
}
