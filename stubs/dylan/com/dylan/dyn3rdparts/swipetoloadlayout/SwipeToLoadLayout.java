// Stand-in for the com.dylan dyn3rdparts library (not served by any registry): wraps a list; pulling down at its top refreshes, pulling up at its end loads more.
package com.dylan.dyn3rdparts.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeToLoadLayout extends FrameLayout {
    private OnRefreshListener onRefreshListener;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean refreshing, loadingMore, refreshEnabled = true, loadMoreEnabled = true;
    private ProgressBar header, footer;
    private View target;
    private final int touchSlop;
    private float downY;
    private boolean dragging;

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        target = getChildAt(0);
        header = indicator(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        footer = indicator(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private ProgressBar indicator(int gravity) {
        ProgressBar bar = new ProgressBar(getContext());
        bar.setVisibility(GONE);
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return bar;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** true shows the header and calls the refresh listener (when enabled and not already refreshing); false ends it. */
    public void setRefreshing(boolean refreshing) {
        if (refreshing && (this.refreshing || !refreshEnabled)) return;
        this.refreshing = refreshing;
        if (header != null) header.setVisibility(refreshing ? VISIBLE : GONE);
        if (refreshing && onRefreshListener != null) onRefreshListener.onRefresh();
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /** true shows the footer and calls the load-more listener (when enabled and not already loading); false ends it. */
    public void setLoadingMore(boolean loadingMore) {
        if (loadingMore && (this.loadingMore || !loadMoreEnabled)) return;
        this.loadingMore = loadingMore;
        if (footer != null) footer.setVisibility(loadingMore ? VISIBLE : GONE);
        if (loadingMore && onLoadMoreListener != null) onLoadMoreListener.onLoadMore();
    }

    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    /** Positive when pulling down at the top, negative when pulling up at the end, else 0. */
    private float pull(MotionEvent ev) {
        float dy = ev.getY() - downY;
        if (target == null || refreshing || loadingMore) return 0;
        if (dy > touchSlop && refreshEnabled && !target.canScrollVertically(-1)) return dy;
        if (dy < -touchSlop && loadMoreEnabled && !target.canScrollVertically(1)) return dy;
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pull(ev) != 0) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached directly when no child took the press (an empty list, for instance).
        if (!dragging && ev.getActionMasked() == MotionEvent.ACTION_MOVE && pull(ev) != 0) dragging = true;
        if (!dragging) return true;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                target.setTranslationY(dy / 2);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                target.setTranslationY(0);
                float needed = 3 * touchSlop;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && dy > needed) setRefreshing(true);
                else if (ev.getActionMasked() == MotionEvent.ACTION_UP && dy < -needed) setLoadingMore(true);
                return true;
        }
        return true;
    }
}
