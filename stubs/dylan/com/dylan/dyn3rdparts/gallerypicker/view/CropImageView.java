// Stand-in for the com.dylan dyn3rdparts library (not served by any registry): shows the image to crop with the focus frame over its centre.
package com.dylan.dyn3rdparts.gallerypicker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    public enum Style {RECTANGLE, CIRCLE}

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Style style;
    private final int focusWidth, focusHeight;

    public CropImageView(Context context, Style style, int focusWidth, int focusHeight) {
        super(context);
        this.style = style;
        this.focusWidth = focusWidth;
        this.focusHeight = focusHeight;
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** Dims everything outside a centred frame of the focus size's shape. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float scale = Math.min(1f, Math.min((float) getWidth() / Math.max(1, focusWidth), (float) getHeight() / Math.max(1, focusHeight)));
        float w = focusWidth * scale, h = focusHeight * scale;
        RectF frame = new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (style == Style.CIRCLE) outside.addOval(frame, Path.Direction.CW);
        else outside.addRect(frame, Path.Direction.CW);
        paint.setColor(0x99000000);
        canvas.drawPath(outside, paint);
    }
}
