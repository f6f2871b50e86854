package com.dorrirel.core.alipay

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.dorrirel.dynkotlins.extensions.nextOnMain
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

object Alipay {
    /**
     * ok is true when the payment went through (resultStatus 9000); memo is the SDK's message.
     */
    interface AlipayListener {
        fun onResult(ok: Boolean, memo: String?, result: String)
    }

    /**
     * Hands the server-signed order string to the payment SDK off the main thread and reports
     * the outcome on the main thread.
     */
    fun pay(activity: Activity, orderInfo: String?, listener: AlipayListener) {
        Observable.fromCallable { PayTask(activity).payV2(orderInfo, true) }
                .subscribeOn(Schedulers.io())
                .nextOnMain { listener.onResult(it["resultStatus"] == "9000", it["memo"], it["result"] ?: "") }
                .error { listener.onResult(false, it.message, "") }
    }
}
