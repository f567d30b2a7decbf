/*
 * A plain container of episode row views with no constructor and no lookups; each field stays null
 * until the caller assigns it.
 */
package ru.elrelix.app.holder;

import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Episode {

    public RelativeLayout item;
    public TextView title;
    public TextView dubber;
    public ProgressBar progressBar;
    public FrameLayout lastViewFlag;
}
