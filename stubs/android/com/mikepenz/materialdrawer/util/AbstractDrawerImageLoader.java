// Stand-in for MaterialDrawer's image-loader hook: the app loads the header images through it.
package com.mikepenz.materialdrawer.util;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public abstract class AbstractDrawerImageLoader {
    public abstract void set(ImageView imageView, Uri uri, Drawable placeholder);

    public abstract void cancel(ImageView imageView);
}
