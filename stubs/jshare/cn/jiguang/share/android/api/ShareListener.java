// Stand-in for JShare's share result listener (cn.jiguang.share.android.api).
package cn.jiguang.share.android.api;

public interface ShareListener {
    /** The content was handed to the platform's app. */
    void onComplete(String platform);

    void onError(String platform, String message);
}
