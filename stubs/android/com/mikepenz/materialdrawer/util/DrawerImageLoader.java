// Stand-in for MaterialDrawer's image loader registry: the account header loads its avatar and
// background URLs through the loader given to init().
package com.mikepenz.materialdrawer.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ImageView;

public class DrawerImageLoader {
    private static AbstractDrawerImageLoader loader;

    public static void init(AbstractDrawerImageLoader imageLoader) {
        loader = imageLoader;
    }

    public static void load(ImageView imageView, String url) {
        if (loader == null || url == null) return;
        loader.cancel(imageView);
        loader.set(imageView, Uri.parse(url), new ColorDrawable(Color.LTGRAY));
    }
}
