// Stand-in for the com.dylan common library (not served by any registry): view animation factories.
package com.dylan.common.sketch;

import android.view.View;
import android.view.animation.Animation;

public class Animations {
    public static AnimationUtils AlphaAnimation(View view, float from, float to) {
        android.view.animation.AlphaAnimation a = new android.view.animation.AlphaAnimation(from, to);
        a.setFillAfter(true);
        return new AnimationUtils(view, a);
    }

    /** Pivots are relative to the view's own size. */
    public static AnimationUtils ScaleAnimation(View view, float fromX, float toX, float fromY, float toY, float pivotX, float pivotY) {
        android.view.animation.ScaleAnimation a = new android.view.animation.ScaleAnimation(fromX, toX, fromY, toY,
                Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        return new AnimationUtils(view, a);
    }
}
