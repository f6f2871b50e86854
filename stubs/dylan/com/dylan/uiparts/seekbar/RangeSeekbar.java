// Stand-in for the com.dylan uiparts library (not served by any registry): a seek bar with a thumb for each end of a range.
// Bounds come from android:min and android:max in the layout (0 and 100 without them).
package com.dylan.uiparts.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekbar extends View {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lowest, highest, radius;
    private float minValue, maxValue;
    private int dragging = -1;

    public RangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        lowest = attrs == null ? 0 : attrs.getAttributeIntValue(ANDROID, "min", 0);
        highest = attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID, "max", 100);
        radius = 10 * getResources().getDisplayMetrics().density;
        minValue = lowest;
        maxValue = highest;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setCurrentRange(float min, float max) {
        minValue = Math.min(min, max);
        maxValue = Math.max(min, max);
        invalidate();
    }

    private float toX(float value) {
        float span = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius;
        return getPaddingLeft() + radius + span * (value - lowest) / Math.max(1, highest - lowest);
    }

    private float toValue(float x) {
        float span = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius;
        float v = lowest + (x - getPaddingLeft() - radius) / Math.max(1, span) * (highest - lowest);
        return Math.round(Math.max(lowest, Math.min(highest, v)));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = (int) (radius * 2 + paint.getTextSize() * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() - getPaddingBottom() - radius;
        paint.setStrokeWidth(radius / 3);
        paint.setColor(0xFFCCCCCC);
        canvas.drawLine(toX(lowest), cy, toX(highest), cy, paint);
        paint.setColor(0xFFA05EFB);
        canvas.drawLine(toX(minValue), cy, toX(maxValue), cy, paint);
        for (float v : new float[]{minValue, maxValue}) {
            paint.setColor(0xFFA05EFB);
            canvas.drawCircle(toX(v), cy, radius, paint);
            paint.setColor(0xFF333333);
            canvas.drawText(String.valueOf((int) v), toX(v), cy - radius * 1.5f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = Math.abs(x - toX(minValue)) <= Math.abs(x - toX(maxValue)) ? 0 : 1;
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (dragging == 0) minValue = Math.min(toValue(x), maxValue);
                else if (dragging == 1) maxValue = Math.max(toValue(x), minValue);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
