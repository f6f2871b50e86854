// Stand-in for the com.dylan common library (not served by any registry): resource lookups.
package com.dylan.common.sketch;

import android.content.Context;

public class Resources {
    public static int getColor(Context context, int colorRes) {
        return context.getResources().getColor(colorRes);
    }
}
