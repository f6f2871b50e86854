// Stand-in for the com.dylan dyn3rdparts library (not served by any registry): a star rating bar, here the platform's RatingBar.
package com.dylan.dyn3rdparts.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class BaseRatingBar extends RatingBar {
    public BaseRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
