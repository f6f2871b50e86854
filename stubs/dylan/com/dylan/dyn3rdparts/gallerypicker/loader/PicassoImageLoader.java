// Stand-in for the com.dylan dyn3rdparts library (not served by any registry): the gallery picker's thumbnails through Picasso.
package com.dylan.dyn3rdparts.gallerypicker.loader;

import android.app.Activity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

public class PicassoImageLoader implements ImageLoader {
    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        Picasso.with(activity).load(new File(path)).resize(width, height).centerCrop().into(imageView);
    }
}
