// Stand-in for the com.dylan dyn3rdparts library (not served by any registry): a wheel that picks one item of a list by dragging.
package com.dylan.dyn3rdparts.pickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PickerView extends View {
    private static final int VISIBLE_ITEMS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Object> data = new ArrayList<>();
    private OnGetDisplayListener onGetDisplayListener;
    private OnValueChangedListener onValueChangedListener;
    private String postfix = "";
    private int currentItem;
    private float downY, offset;
    private int downItem;
    /** The selected item, or null when the list is empty; kept in step with currentItem. */
    public Object currentObject;

    public interface OnGetDisplayListener {
        String getDisplay(Object object);
    }

    public interface OnValueChangedListener {
        void onValueChanged(int index, Object object);
    }

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Replaces the items (null gives none) and selects the first, which the value-changed listener is told of. */
    public void setDataList(List<?> list) {
        data.clear();
        if (list != null) data.addAll(list);
        select(0);
        if (onValueChangedListener != null) onValueChangedListener.onValueChanged(currentItem, currentObject);
    }

    public OnGetDisplayListener getOnGetDisplayListener() {
        return onGetDisplayListener;
    }

    public void setOnGetDisplayListener(OnGetDisplayListener listener) {
        onGetDisplayListener = listener;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        onValueChangedListener = listener;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix == null ? "" : postfix;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        select(index);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCurrentObject() {
        return (T) currentObject;
    }

    private void select(int index) {
        currentItem = data.isEmpty() ? 0 : Math.max(0, Math.min(data.size() - 1, index));
        currentObject = data.isEmpty() ? null : data.get(currentItem);
        invalidate();
    }

    private String display(Object item) {
        String text = onGetDisplayListener != null ? onGetDisplayListener.getDisplay(item) : String.valueOf(item);
        return text + postfix;
    }

    private float itemHeight() {
        return paint.getTextSize() * 2.2f;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = (int) (itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight(), cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setColor(0xFFDDDDDD);
        canvas.drawLine(0, cy - itemHeight / 2, getWidth(), cy - itemHeight / 2, paint);
        canvas.drawLine(0, cy + itemHeight / 2, getWidth(), cy + itemHeight / 2, paint);
        for (int i = 0; i < data.size(); i++) {
            float y = cy + (i - currentItem) * itemHeight + offset;
            if (y < -itemHeight || y > getHeight() + itemHeight) continue;
            float nearness = Math.max(0, 1 - Math.abs(y - cy) / (getHeight() / 2f));
            paint.setColor(i == currentItem && offset == 0 ? 0xFF333333 : 0xFF999999);
            paint.setAlpha((int) (80 + 175 * nearness));
            canvas.drawText(display(data.get(i)), cx, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downItem = currentItem;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                int steps = Math.round(dy / itemHeight());
                int target = Math.max(0, Math.min(data.size() - 1, downItem - steps));
                offset = dy - (downItem - target) * itemHeight();
                offset = Math.max(-itemHeight() / 2, Math.min(itemHeight() / 2, offset));
                if (target != currentItem) select(target);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                invalidate();
                if (currentItem != downItem && onValueChangedListener != null) {
                    onValueChangedListener.onValueChanged(currentItem, currentObject);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
