package ru.elrelix.app.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import ru.elrelix.app.R;

/**
 * One row per category name; position p shows category[p].
 */
public class CategoryAdapter extends ArrayAdapter<String> {

    public CategoryAdapter(Activity context, String[] category) {
        super(context, R.layout.item_category, category);
    }
}
