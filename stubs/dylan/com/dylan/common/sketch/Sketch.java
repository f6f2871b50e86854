// Stand-in for the com.dylan common library (not served by any registry): null-safe view helpers.
package com.dylan.common.sketch;

import android.view.View;
import android.widget.TextView;

public class Sketch {
    public static void set_click(View v, View.OnClickListener l) {
        if (v != null) v.setOnClickListener(l);
    }

    public static void set_tv(View v, CharSequence text) {
        if (v instanceof TextView) ((TextView) v).setText(text);
    }

    public static void set_visible(boolean visible, View... views) {
        if (views == null) return;
        for (View v : views) set_visible(v, visible);
    }

    public static void set_visible(View v, boolean visible) {
        if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void set_leftDrawable(View v, int resId) {
        setDrawable(v, 0, resId);
    }

    public static void set_topDrawable(View v, int resId) {
        setDrawable(v, 1, resId);
    }

    public static void set_rightDrawable(View v, int resId) {
        setDrawable(v, 2, resId);
    }

    /** Replaces one side (0 left, 1 top, 2 right) of the compound drawables; resId 0 clears it. */
    private static void setDrawable(View v, int side, int resId) {
        if (!(v instanceof TextView)) return;
        TextView tv = (TextView) v;
        android.graphics.drawable.Drawable[] d = tv.getCompoundDrawables();
        d[side] = resId == 0 ? null : tv.getResources().getDrawable(resId);
        if (d[side] != null) d[side].setBounds(0, 0, d[side].getIntrinsicWidth(), d[side].getIntrinsicHeight());
        tv.setCompoundDrawables(d[0], d[1], d[2], d[3]);
    }
}
