// Stand-in for iFlytek MSC (com.iflytek.cloud.util.ResourceUtil): names a voice resource file.
package com.iflytek.cloud.util;

import android.content.Context;

public class ResourceUtil {
    public enum RESOURCE_TYPE { assets }

    /** The resource's address, e.g. "file:///android_asset/tts/common.jet" for assets. */
    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        return "file:///android_asset/" + path;
    }
}
