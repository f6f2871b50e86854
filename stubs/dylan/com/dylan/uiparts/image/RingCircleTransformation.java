// Stand-in for the com.dylan uiparts library (not served by any registry): a Picasso transformation that cuts a circle and rings it.
package com.dylan.uiparts.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RingCircleTransformation implements Transformation {
    private final int ringWidth;
    private final int ringColor;

    public RingCircleTransformation(int ringWidth, int ringColor) {
        this.ringWidth = ringWidth;
        this.ringColor = ringColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        if (ringWidth > 0) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(ringWidth);
            ring.setColor(ringColor);
            canvas.drawCircle(r, r, r - ringWidth / 2f, ring);
        }
        if (square != source) square.recycle();
        source.recycle();
        return out;
    }

    @Override
    public String key() {
        return "ringCircle(" + ringWidth + "," + ringColor + ")";
    }
}
