// Stand-in for the com.dylan uiparts library (not served by any registry): a content layout with a loading view laid over it.
package com.dylan.uiparts.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class LoadableLayout extends FrameLayout {
    private OnShowLoadingListener listener;
    private View loading;

    public interface OnShowLoadingListener {
        int getLoadingResId();

        void onShowLoading(View loadingView);
    }

    public LoadableLayout(Context context, int layoutResId) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResId, this, true);
    }

    public LoadableLayout showLoading(OnShowLoadingListener listener) {
        this.listener = listener;
        return showLoading();
    }

    /** Shows the loading view of the last listener again; without one it does nothing. */
    public LoadableLayout showLoading() {
        if (listener == null) return this;
        dismissLoading();
        loading = LayoutInflater.from(getContext()).inflate(listener.getLoadingResId(), this, false);
        loading.setClickable(true);
        addView(loading);
        listener.onShowLoading(loading);
        return this;
    }

    public void dismissLoading() {
        if (loading != null) removeView(loading);
        loading = null;
    }
}
