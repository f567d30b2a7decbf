package ru.elrelix.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Quality names for the player's spinner; a position indexes the sorted names.
 */
public class QualitySpinnerAdapter extends ArrayAdapter<String> {

    public QualitySpinnerAdapter(Context context, String[] qualityNames) {
        super(context, android.R.layout.simple_spinner_item, qualityNames);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
