// Stand-in for the com.dylan common library (not served by any registry): the splash screen base that works in the background while its image shows.
package com.dylan.common.application;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

public abstract class SplashActivity extends FragmentActivity {
    private static final String PREFS = "dylan_splash";
    private ImageView image;
    private long showSplashTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(image);
        final long started = SystemClock.uptimeMillis();
        final Handler main = new Handler(Looper.getMainLooper());
        // Posted, so the subclass's onCreate can still set the image and the time first.
        main.post(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Object result = doInBackgroundWhenShowSplash();
                        long left = showSplashTime - (SystemClock.uptimeMillis() - started);
                        main.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                afterSplash(result);
                            }
                        }, Math.max(0, left));
                    }
                }, "splash").start();
            }
        });
    }

    private void afterSplash(Object result) {
        if (isFinishing()) return;
        android.content.SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs.getBoolean("guided", false)) {
            shouldGoHomeAfterSplash(result);
        } else {
            prefs.edit().putBoolean("guided", true).apply();
            shouldGoGuideAfterSplash(result);
        }
    }

    public void setSplashImage(int drawableRes) {
        image.setImageResource(drawableRes);
    }

    public void setShowSplashTime(long millis) {
        showSplashTime = millis;
    }

    protected abstract Object doInBackgroundWhenShowSplash();

    protected abstract void shouldGoHomeAfterSplash(Object resultOfInBackground);

    protected abstract void shouldGoGuideAfterSplash(Object resultOfInBackground);
}
