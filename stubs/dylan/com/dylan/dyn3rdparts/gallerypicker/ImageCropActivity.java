// Stand-in for the com.dylan dyn3rdparts library (not served by any registry): crops the picker's first selected image to the focus shape and output size.
package com.dylan.dyn3rdparts.gallerypicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem;
import com.dylan.dyn3rdparts.gallerypicker.view.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Shows the image with the focus frame; the confirm button saves the centred crop in the cache
 * folder and returns it as the only ImageItem under "extra_result_items" with RESULT_OK.
 */
public class ImageCropActivity extends Activity {
    private ImagePicker picker;
    private Bitmap source;
    private CropImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picker = ImagePicker.getInstance();
        if (picker.getSelectedImages().isEmpty()
                || (source = decode(picker.getSelectedImages().get(0).path)) == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button confirm = new Button(this);
        confirm.setText("完成");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        root.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        image = new CropImageView(this, focusWidth(), focusHeight());
        image.setImageBitmap(source);
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private int focusWidth() {
        return picker.getFocusWidth() > 0 ? picker.getFocusWidth() : 1;
    }

    private int focusHeight() {
        return picker.getFocusHeight() > 0 ? picker.getFocusHeight() : 1;
    }

    /** Decodes the file, sampled down while it stays at least twice the output size. */
    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int wanted = 2 * Math.max(Math.max(picker.getOutPutX(), picker.getOutPutY()), 1);
        int sample = 1;
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= wanted) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private void save() {
        // The frame as it is shown over the centre-cropped image, in the image's pixels.
        RectF frame = image.getFrame();
        int w = source.getWidth(), h = source.getHeight();
        float shown = Math.max((float) image.getWidth() / w, (float) image.getHeight() / h);
        int cropW = Math.min(w, Math.round(frame.width() / shown));
        int cropH = Math.min(h, Math.round(frame.height() / shown));
        Rect from = new Rect((w - cropW) / 2, (h - cropH) / 2, (w + cropW) / 2, (h + cropH) / 2);
        int outW = picker.getOutPutX() > 0 ? picker.getOutPutX() : cropW;
        int outH = picker.getOutPutY() > 0 ? picker.getOutPutY() : cropH;
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, from, new Rect(0, 0, outW, outH), paint);
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream stream = new FileOutputStream(file)) {
            out.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<ImageItem> result = new ArrayList<>();
        result.add(new ImageItem(file.getAbsolutePath()));
        picker.setSelectedImages(result);
        setResult(RESULT_OK, new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, result));
        finish();
    }
}
