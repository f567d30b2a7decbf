/*
 * Keeps an array of labels and a parallel array of checked flags. A click opens a dialog that
 * edits the flags in place; OK rebuilds the adapter's single entry and calls the listener.
 */
package ru.elrelix.app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import ru.elrelix.app.R;

/**
 * Spinner that opens a dialog of checkboxes. The chosen labels, joined by ", ", are shown in it
 * and handed to the listener (selectedStrings, then selectedType) when the dialog is confirmed.
 */
public class MultiSelectSpinner extends Spinner {

    public interface OnMultipleItemsSelectedListener {
        void selectedStrings(String strings);

        void selectedType(Integer type);
    }

    private String[] items = {};
    /**
     * Always the same length as items, because setItems and setSelection both reallocate it to
     * items.length.
     */
    private boolean[] selected = {};
    private String title;
    /**
     * Returned unchanged through selectedType after OK; setting it does not redraw anything.
     */
    private int type;
    private OnMultipleItemsSelectedListener listener;
    /**
     * Holds exactly one entry, the text built by refresh.
     */
    private final ArrayAdapter<String> adapter;

    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, R.layout.search_spinner_item);
        setAdapter(adapter);
    }

    public void setItems(String[] items) {
        this.items = items;
        // New items clear every earlier tick.
        selected = new boolean[items.length];
        refresh();
    }

    public void setSelection(int[] selection) {
        selected = new boolean[items.length];
        // Each index must be below items.length. A repeated index just sets the same flag again,
        // and ticks from before this call are dropped.
        for (int i : selection) selected[i] = true;
        refresh();
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
        refresh();
    }

    public void setType(int type) {
        this.type = type;
    }

    private String joined() {
        List<String> chosen = new ArrayList<>();
        // With items A, B, C and flags true, false, true, this yields "A, C".
        for (int i = 0; i < items.length; i++) if (selected[i]) chosen.add(items[i]);
        return TextUtils.join(", ", chosen);
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext()).setTitle(title)
                .setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Ticks are stored as they are made, so they stay in selected even if the
                        // dialog is dismissed without OK. The shown text and the listener still
                        // change only on OK.
                        selected[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refresh();
                        if (listener != null) {
                            listener.selectedStrings(joined());
                            listener.selectedType(type);
                        }
                    }
                }).show();
        // Returning true without calling super keeps the spinner's own dropdown from opening.
        return true;
    }

    // the chosen labels, or the title while nothing is chosen
    private void refresh() {
        String text = joined();
        adapter.clear();
        // An empty selection with no title shows an empty entry.
        adapter.add(text.isEmpty() && title != null ? title : text);
    }
}
