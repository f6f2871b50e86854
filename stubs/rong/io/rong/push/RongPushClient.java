// Stand-in for Rong Cloud's vendor push client (Huawei / Xiaomi device push, a device service): registers nothing.
package io.rong.push;

import android.content.Context;

import io.rong.push.common.RongException;

public class RongPushClient {
    public static void registerHWPush(Context context) throws RongException {
    }

    public static void registerMiPush(Context context, String appId, String appKey) throws RongException {
    }
}
