// Stand-in for the com.dylan uiparts library (not served by any registry): an EditText with a clear mark at its right end while it holds text.
package com.dylan.uiparts.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class CleanableEditText extends EditText {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CleanableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF999999);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Width of the clear mark's touch area at the right end. */
    private int markSize() {
        return getHeight() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (length() == 0) return;
        float r = markSize() / 4f;
        float cx = getScrollX() + getWidth() - getPaddingRight() - markSize() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawLine(cx - r, cy - r, cx + r, cy + r, paint);
        canvas.drawLine(cx - r, cy + r, cx + r, cy - r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (length() > 0 && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - markSize()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
