// Stand-in for the com.dylan uiparts library (not served by any registry): calls the @ActivityResult methods of an activity.
package com.dylan.uiparts.activity;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActivityResultDispatch {
    /**
     * Calls every method of target (and its superclasses, private ones too) annotated with this
     * requestCode. An int parameter gets resultCode and an Intent parameter gets data, or an empty
     * Intent when there is none; a method without an int parameter runs only for RESULT_OK.
     */
    public static void onActivityResult(Object target, int requestCode, int resultCode, Intent data) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                ActivityResult a = m.getAnnotation(ActivityResult.class);
                if (a == null || a.requestCode() != requestCode) continue;
                Class<?>[] types = m.getParameterTypes();
                Object[] args = new Object[types.length];
                boolean wantsResult = false;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == int.class || types[i] == Integer.class) {
                        args[i] = resultCode;
                        wantsResult = true;
                    } else if (types[i] == Intent.class) args[i] = data != null ? data : new Intent();
                }
                if (wantsResult || resultCode == Activity.RESULT_OK) invoke(target, m, args);
            }
        }
    }

    static void invoke(Object target, Method m, Object[] args) {
        try {
            m.setAccessible(true);
            m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
