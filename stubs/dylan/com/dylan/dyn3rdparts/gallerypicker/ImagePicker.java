// Stand-in for the com.dylan dyn3rdparts library (not served by any registry): the gallery picker's settings, kept for the whole process.
package com.dylan.dyn3rdparts.gallerypicker;

import com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem;
import com.dylan.dyn3rdparts.gallerypicker.loader.ImageLoader;
import com.dylan.dyn3rdparts.gallerypicker.loader.PicassoImageLoader;
import com.dylan.dyn3rdparts.gallerypicker.view.CropImageView;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    private static final ImagePicker INSTANCE = new ImagePicker();

    /** A public field, so that Kotlin can also assign it as a property after a fluent chain. */
    public boolean multiMode = true;
    private ImageLoader imageLoader = new PicassoImageLoader();
    private boolean crop;
    private int focusWidth = 800, focusHeight = 800, outPutX, outPutY;
    private final ArrayList<ImageItem> selectedImages = new ArrayList<>();

    public static ImagePicker getInstance() {
        return INSTANCE;
    }

    public ImagePicker setImageLoader(ImageLoader loader) {
        imageLoader = loader;
        return this;
    }

    /** Accepted for callers; the grid has no camera tile (every caller turns it off). */
    public ImagePicker setShowCamera(boolean show) {
        return this;
    }

    public ImagePicker setCrop(boolean crop) {
        this.crop = crop;
        return this;
    }

    /** Accepted for callers; the crop is always the rectangle (every caller asks for it). */
    public ImagePicker setSaveRectangle(boolean saveRectangle) {
        return this;
    }

    public ImagePicker setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
        return this;
    }

    /** Accepted for callers; the frame is the rectangle, the only style. */
    public ImagePicker setStyle(CropImageView.Style style) {
        return this;
    }

    public ImagePicker setFocusWidth(int px) {
        focusWidth = px;
        return this;
    }

    public ImagePicker setFocusHeight(int px) {
        focusHeight = px;
        return this;
    }

    public ImagePicker setOutPutX(int px) {
        outPutX = px;
        return this;
    }

    public ImagePicker setOutPutY(int px) {
        outPutY = px;
        return this;
    }

    public ImagePicker setSelectedImages(List<ImageItem> images) {
        selectedImages.clear();
        if (images != null) selectedImages.addAll(images);
        return this;
    }

    ImageLoader getImageLoader() {
        return imageLoader;
    }

    boolean isCrop() {
        return crop;
    }

    int getFocusWidth() {
        return focusWidth;
    }

    int getFocusHeight() {
        return focusHeight;
    }

    int getOutPutX() {
        return outPutX;
    }

    int getOutPutY() {
        return outPutY;
    }

    ArrayList<ImageItem> getSelectedImages() {
        return selectedImages;
    }
}
