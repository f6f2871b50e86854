// Stand-in for the com.dylan uiparts library (not served by any registry): asks for permissions and calls the @RequestPermissionResult methods with the answer.
package com.dylan.uiparts.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

public class RequestPermissionResultDispatch {
    /** Asks only when something is missing; otherwise answers at once as all granted. */
    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        boolean missing = false;
        if (Build.VERSION.SDK_INT >= 23) {
            for (String p : permissions) {
                if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing = true;
            }
        }
        if (missing) {
            activity.requestPermissions(permissions, requestCode);
        } else {
            int[] granted = new int[permissions.length];
            onRequestPermissionsResult(activity, requestCode, permissions, granted);
        }
    }

    /**
     * Calls the methods annotated with requestCode: a boolean parameter gets "all granted", String[]
     * and int[] get the arrays; a method without a boolean parameter runs only when all are granted.
     */
    public static void onRequestPermissionsResult(Object target, int requestCode, String[] permissions, int[] grantResults) {
        boolean all = grantResults != null && grantResults.length > 0;
        if (grantResults != null) {
            for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) all = false;
        }
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                RequestPermissionResult a = m.getAnnotation(RequestPermissionResult.class);
                if (a == null || a.requestCode() != requestCode) continue;
                Class<?>[] types = m.getParameterTypes();
                Object[] args = new Object[types.length];
                boolean wantsResult = false;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == boolean.class || types[i] == Boolean.class) {
                        args[i] = all;
                        wantsResult = true;
                    } else if (types[i] == String[].class) args[i] = permissions;
                    else if (types[i] == int[].class) args[i] = grantResults;
                }
                if (wantsResult || all) ActivityResultDispatch.invoke(target, m, args);
            }
        }
    }
}
