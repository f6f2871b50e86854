// Stand-in for the Alipay payment SDK (com.alipay.sdk.app.PayTask): billing is not rebuilt; it takes no payment and answers "cancelled by the user".
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String testResultStatus;

    public PayTask(Activity activity) {
    }

    /**
     * The payment's outcome under "resultStatus", "memo" and "result": always "6001" (the user
     * cancelled), unless a test has set another status.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status = testResultStatus;
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", status == null ? "6001" : status);
        answer.put("memo", status == null ? "用户取消了支付" : "");
        answer.put("result", "");
        return answer;
    }

    /** TEST ONLY: the status that payV2 answers from now on (null: back to "6001"). Production code never calls this. */
    public static void setTestResult(String resultStatus) {
        testResultStatus = resultStatus;
    }
}
