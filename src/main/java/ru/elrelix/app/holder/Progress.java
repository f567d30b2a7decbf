/*
 * Holds the single progress bar of a loading row in a RecyclerView list, found under the id
 * progressBar1.
 */
package ru.elrelix.app.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import ru.elrelix.app.R;

public class Progress extends RecyclerView.ViewHolder{

    public ProgressBar progressBar;

    public Progress(View v) {
        super(v);

        progressBar = (ProgressBar)v.findViewById(R.id.progressBar1);
    }
}
