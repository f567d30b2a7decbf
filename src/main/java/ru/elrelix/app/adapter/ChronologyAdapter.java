/*
 * Feeds the chronology dialog's ListView from a list of ChronologyItem. The constructor reads the
 * id of the title open in the card once, from the dialog's arguments. getView compares each row's
 * id with it to pick the row colour and to decide whether the row gets a click listener. The
 * context must be a FragmentActivity, because the constructor casts it to find the dialog and
 * getView casts it to Activity for the theme colours.
 */
package ru.elrelix.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.model.ChronologyItem;
import ru.elrelix.app.ui.activity.Details;

/**
 * ListView adapter for the chronology dialog. The row of the title open in the card is shown in
 * the active colour; a tap on any other row opens that title's card.
 */
public class ChronologyAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<ChronologyItem> listData;
    /**
     * Stays null when the dialog is not found or has no arguments; then no row matches and every
     * row is clickable.
     */
    private String currentId;

    public ChronologyAdapter(Context context, ArrayList<ChronologyItem> listData) {
        this.listData = listData;
        this.mContext = context;
        // The dialog is shown under the tag "chronology" with the card's id in its arguments.
        Fragment dialog = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("chronology");
        // getArguments is checked because a dialog shown without a bundle returns null there.
        if (dialog != null && dialog.getArguments() != null)
            currentId = dialog.getArguments().getString("id");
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
        // The position doubles as the id, so ids follow the list order and change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent without attaching, so the layout params of
            // item_chronology apply to the row.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_chronology, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.title);

        final ChronologyItem item = listData.get(position);
        title.setText(item.getTitle());

        // The current row clears its listener, because a recycled view may still carry one set for
        // another row.
        if (item.getId().equals(currentId)) {
            title.setTextColor(ContextCompat.getColor(mContext, ThemeHelper.getChronologyActive((Activity) mContext)));
            convertView.setOnClickListener(null);
        } else {
            title.setTextColor(ContextCompat.getColor(mContext, ThemeHelper.getChronologyInactive((Activity) mContext)));
            // Each listener captures its own final item, so a tap sends the id of the row bound
            // last to this view.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, Details.class);
                    intent.putExtra("id", item.getId());
                    mContext.startActivity(intent);
                }
            });
        }
        return convertView;
    }
}
