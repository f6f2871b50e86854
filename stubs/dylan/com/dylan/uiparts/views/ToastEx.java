// Stand-in for the com.dylan uiparts library (not served by any registry): toasts at the gravity the application set.
package com.dylan.uiparts.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.dylan.common.application.Application;

public class ToastEx {
    public static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context, text, duration);
        int gravity = Application.getToastGravity();
        if (gravity != Gravity.BOTTOM) toast.setGravity(gravity, 0, 0);
        return toast;
    }
}
