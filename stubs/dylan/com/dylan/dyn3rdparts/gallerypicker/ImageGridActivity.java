// Stand-in for the com.dylan dyn3rdparts library (not served by any registry): a grid of the device's images to choose from.
package com.dylan.dyn3rdparts.gallerypicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Tapping an image selects it (toggles it in multi mode); the confirm button returns the selection
 * as an ArrayList of ImageItem under "extra_result_items" with RESULT_OK, after the crop screen
 * when crop is on in single mode.
 */
public class ImageGridActivity extends Activity {
    private static final int REQUEST_CROP = 1001;
    private final List<ImageItem> images = new ArrayList<>();
    private final ArrayList<ImageItem> selected = new ArrayList<>();
    private ImagePicker picker;
    private Button confirm;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picker = ImagePicker.getInstance();
        loadImages();
        final int cell = getResources().getDisplayMetrics().widthPixels / 3;
        final int border = cell / 20;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        confirm = new Button(this);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        root.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ImageGridActivity.this);
                view.setLayoutParams(new AbsListView.LayoutParams(cell, cell));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageItem item = images.get(position);
                boolean chosen = selected.contains(item);
                view.setPadding(chosen ? border : 0, chosen ? border : 0, chosen ? border : 0, chosen ? border : 0);
                view.setBackgroundColor(chosen ? 0xFF4CAF50 : 0);
                picker.getImageLoader().displayImage(ImageGridActivity.this, item.path, view, cell, cell);
                return view;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageItem item = images.get(position);
                if (!picker.multiMode) {
                    boolean was = selected.contains(item);
                    selected.clear();
                    if (!was) selected.add(item);
                } else if (!selected.remove(item)) {
                    selected.add(item);
                }
                updateConfirm();
                adapter.notifyDataSetChanged();
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        updateConfirm();
    }

    /** Every image in external storage, newest first. */
    private void loadImages() {
        String[] columns = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) images.add(new ImageItem(path));
            }
        } catch (SecurityException e) {
            // No storage permission: the grid stays empty.
        }
    }

    private void updateConfirm() {
        confirm.setText("完成(" + selected.size() + ")");
        confirm.setEnabled(!selected.isEmpty());
    }

    private void confirm() {
        if (selected.isEmpty()) return;
        picker.setSelectedImages(selected);
        if (picker.isCrop() && !picker.multiMode) {
            startActivityForResult(new Intent(this, ImageCropActivity.class), REQUEST_CROP);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, new ArrayList<>(selected)));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CROP && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
