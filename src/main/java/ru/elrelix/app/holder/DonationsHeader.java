/*
 * Holds the header row of the donations list, with its donate button, help image button and text
 * view, all found once when the holder is built.
 */
package ru.elrelix.app.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.elrelix.app.R;

public class DonationsHeader extends RecyclerView.ViewHolder{

    public Button donateButton;
    public ImageButton helpButton;
    public TextView text;

    public DonationsHeader(View v) {
        super(v);
        donateButton = (Button)v.findViewById(R.id.donateButton);
        helpButton = (ImageButton)v.findViewById(R.id.helpButton);
        text=(TextView)v.findViewById(R.id.text);
    }
}
