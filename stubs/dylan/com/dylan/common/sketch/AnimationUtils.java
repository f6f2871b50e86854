// Stand-in for the com.dylan common library (not served by any registry): a builder that runs a view animation.
package com.dylan.common.sketch;

import android.view.View;
import android.view.animation.Animation;

import com.dylan.uiparts.annimation.AnimationListener;

public class AnimationUtils {
    private final View view;
    private final Animation animation;

    public AnimationUtils(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    public AnimationUtils duration(long millis) {
        animation.setDuration(millis);
        return this;
    }

    public AnimationUtils animationListener(final AnimationListener.AnimationEndListener listener) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                if (listener != null) listener.onAnimationEnd(a);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        return this;
    }

    public AnimationUtils start() {
        view.startAnimation(animation);
        return this;
    }
}
