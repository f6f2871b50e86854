// Stand-in for the com.dylan uiparts library (not served by any registry): one button of a swipe menu.
package com.dylan.uiparts.swipelistview;

import android.content.Context;

public class SwipeMenuItem {
    private int width, titleSize = 14, titleColor, icon, background;
    private String title;

    public SwipeMenuItem(Context context) {
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int sp) {
        titleSize = sp;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int resId) {
        icon = resId;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int resId) {
        background = resId;
    }
}
