// Stand-in for the com.dylan common library (not served by any registry): string checks.
package com.dylan.common.data;

public class StrUtil {
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
