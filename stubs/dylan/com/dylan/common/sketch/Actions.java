// Stand-in for the com.dylan common library (not served by any registry): common intents.
package com.dylan.common.sketch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Actions {
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
