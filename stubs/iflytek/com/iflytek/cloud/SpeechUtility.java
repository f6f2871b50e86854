// Stand-in for iFlytek MSC (com.iflytek.cloud.SpeechUtility): the speech service's set-up; Android's own engine needs no app id.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
