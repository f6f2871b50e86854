// Stand-in for the com.dylan common library (not served by any registry): the application base that keeps the app context and toast gravity.
package com.dylan.common.application;

import android.content.Context;
import android.view.Gravity;

public class Application extends android.app.Application {
    private static Application instance;
    private static int toastGravity = Gravity.BOTTOM;

    public static Context context() {
        return instance;
    }

    public static int getToastGravity() {
        return toastGravity;
    }

    public void setToastGravity(int gravity) {
        toastGravity = gravity;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
