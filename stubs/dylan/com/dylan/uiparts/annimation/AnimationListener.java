// Stand-in for the com.dylan uiparts library (not served by any registry): animation callbacks.
package com.dylan.uiparts.annimation;

import android.view.animation.Animation;

public interface AnimationListener {
    interface AnimationEndListener {
        void onAnimationEnd(Animation animation);
    }
}
