// Stand-in for the com.dylan uiparts library (not served by any registry): the app's text button, a plain TextView here.
package com.dylan.uiparts.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SmartTextView extends TextView {
    public SmartTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
