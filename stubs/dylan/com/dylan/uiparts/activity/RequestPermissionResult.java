// Stand-in for the com.dylan uiparts library (not served by any registry): marks a method that handles a permission request's answer.
package com.dylan.uiparts.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequestPermissionResult {
    int requestCode();
}
