// Stand-in for the com.dylan dyn3rdparts library (not served by any registry): how the gallery picker draws a thumbnail.
package com.dylan.dyn3rdparts.gallerypicker.loader;

import android.app.Activity;
import android.widget.ImageView;

public interface ImageLoader {
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);
}
