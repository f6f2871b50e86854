// Stand-in for the JShare SDK (cn.jiguang.share.android.api.JShareInterface): shares through the platform's installed app.
package cn.jiguang.share.android.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.jiguang.share.qqmodel.QQ;
import cn.jiguang.share.wechat.Wechat;
import cn.jiguang.share.wechat.WechatMoments;

/**
 * A platform counts as valid when its app is installed; share hands the title, the text and the
 * link to that app as plain text with ACTION_SEND (the image stays out: a link share carries none).
 */
public class JShareInterface {
    private static final String TAG = "JShare";
    private static boolean debug;
    private static Context context;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        JShareInterface.context = context.getApplicationContext();
    }

    public static boolean isClientValid(String platform) {
        String pkg = packageOf(platform);
        if (pkg == null || context == null) return false;
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void share(String platform, ShareParams params, ShareListener listener) {
        if (!isClientValid(platform)) {
            report(listener, platform, "client not installed");
            return;
        }
        StringBuilder text = new StringBuilder();
        if (params.text != null) text.append(params.text);
        if (params.url != null) text.append(text.length() > 0 ? "\n" : "").append(params.url);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .setPackage(packageOf(platform))
                .putExtra(Intent.EXTRA_SUBJECT, params.title)
                .putExtra(Intent.EXTRA_TEXT, text.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            report(listener, platform, e.getMessage());
            return;
        }
        if (debug) Log.d(TAG, "shared to " + platform);
        // Reported as done as soon as the app opens, whereas JShare reports completion once the
        // platform answers.
        if (listener != null) listener.onComplete(platform);
    }

    private static void report(ShareListener listener, String platform, String message) {
        if (debug) Log.d(TAG, platform + ": " + message);
        if (listener != null) listener.onError(platform, message);
    }

    /**
     * Any platform but these three counts as not installed in this stub, though JShare itself
     * serves more platforms.
     */
    private static String packageOf(String platform) {
        if (Wechat.Name.equals(platform) || WechatMoments.Name.equals(platform)) return "com.tencent.mm";
        if (QQ.Name.equals(platform)) return "com.tencent.mobileqq";
        return null;
    }
}
