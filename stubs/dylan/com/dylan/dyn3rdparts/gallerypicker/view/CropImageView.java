// Stand-in for the com.dylan dyn3rdparts library (not served by any registry): shows the image to crop with the focus frame over its centre.
package com.dylan.dyn3rdparts.gallerypicker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    public enum Style {RECTANGLE}

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int focusWidth, focusHeight;

    public CropImageView(Context context, int focusWidth, int focusHeight) {
        super(context);
        this.focusWidth = focusWidth;
        this.focusHeight = focusHeight;
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** The centred frame of the focus size's shape, made smaller where the view is. */
    public RectF getFrame() {
        float scale = Math.min(1f, Math.min((float) getWidth() / Math.max(1, focusWidth), (float) getHeight() / Math.max(1, focusHeight)));
        float w = focusWidth * scale, h = focusHeight * scale;
        return new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    /** Dims everything outside the frame. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF frame = getFrame();
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addRect(frame, Path.Direction.CW);
        paint.setColor(0x99000000);
        canvas.drawPath(outside, paint);
    }
}
