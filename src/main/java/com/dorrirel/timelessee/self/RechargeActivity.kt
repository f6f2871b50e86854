/*
 * Recharge screen: reads an amount, asks the server for an order through CommonApi.recharge with
 * the chosen pay type, and hands the returned result to the Alipay or WeChat SDK. The WeChat path
 * shows a non-cancelable dialog held in waitPay, which the bus subscription made in onCreate
 * dismisses when a WechatPayResult arrives. Success on either path calls afterPay, which closes
 * the screen; failures show a message and leave it open.
 */
package com.dorrirel.timelessee.self

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Toast
import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Dialogs
import com.dylan.uiparts.textview.SmartTextView
import com.dylan.uiparts.views.ToastEx
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.dorrirel.core.alipay.Alipay
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.WechatPayResult
import com.dorrirel.core.enums.PayType
import com.dorrirel.core.model.WxPayParam
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.showDialog
import com.dorrirel.dynkotlins.extensions.text
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.invite.PayActivity
import io.reactivex.functions.Consumer
import org.jetbrains.anko.onClick

class RechargeActivity: BaseActivity() {
    /**
     * Built for each WeChat order from the appid in the server response, then used to send that
     * order.
     */
    private var iwxapi: IWXAPI? = null
    /**
     * Shown by wxpay and dismissed and cleared by the bus handler; null when no WeChat payment is
     * pending.
     */
    private var waitPay: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_self_recharge)
        setTitle("充值", true)
        // Results from the WeChat app reach this screen through RxBus as WechatPayResult. The
        // subscription is kept in disposable. An errCode of 0 means success; any other value
        // shows a reason and keeps the screen open.
        disposable = RxBus2.getDefault().register(WechatPayResult::class.java, Consumer<WechatPayResult> {
            waitPay?.dismiss()
            waitPay = null
            if (it.errCode != BaseResp.ErrCode.ERR_OK) {
                // Fall back to a message derived from the WeChat error code when none is supplied
                val reason: String = if(!it.errStr.isNullOrBlank()) it.errStr!! else when(it.errCode) {
                    BaseResp.ErrCode.ERR_BAN -> "签名错误"
                    BaseResp.ErrCode.ERR_UNSUPPORT -> "支付方式未授权"
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> "未授权"
                    BaseResp.ErrCode.ERR_SENT_FAILED -> "发送请求失败"
                    BaseResp.ErrCode.ERR_USER_CANCEL -> "用户取消"
                    else -> "未知错误"
                }
                toastex(reason)
            } else {
                afterPay()
            }
        })
        ui()
    }

    private fun ui() {
        findViewById<SmartTextView>(R.id.submit).onClick {
            // Blank or non-numeric input becomes 0.0 and fails the minimum check, e.g. "abc" gives
            // 0.0, which is below 0.01.
            val amount: Double = findViewById<EditText>(R.id.amount).text().toDoubleOrNull() ?: 0.0
            if (amount < 0.01) {
                toastex("最小充值金额为1元")
            } else if (findViewById<RadioButton>(R.id.wxpay).isChecked) wxpay(amount) else alipay(amount)
        }
    }

    private fun alipay(amount: Double) {
        val waiting = Dialogs.showWait(this)
        // The response's result string is passed unchanged to Alipay.pay.
        CommonApi.api.recharge(amount, PayType.alipay).nextOnMain {
            Alipay.pay(this, it.result, object: Alipay.AlipayListener {
                override fun onResult(ok: Boolean, memo: String?, result: String) {
                    if (ok) {
                        ToastEx.makeText(this@RechargeActivity, "支付成功", Toast.LENGTH_SHORT).show()
                        waiting.dismiss()
                        afterPay()
                    } else {
                        // Uses the memo when present, else a default text.
                        ToastEx.makeText(this@RechargeActivity, if (memo.isNullOrBlank()) "支付失败" else memo, Toast.LENGTH_LONG).show()
                    }
                    // Runs after both outcomes, posting a new PayActivity instance on the bus.
                    RxBus2.getDefault().post(PayActivity())
                }
            })
            // Dismisses the wait dialog once Alipay.pay returns, apart from the dismiss in the
            // success branch.
            waiting.dismiss()
        }.error {
            toastex(it)
            waiting.dismiss()
        }
    }

    private fun wxpay(amount: Double) {
        val waiting = Dialogs.showWait(this)
        CommonApi.api.recharge(amount, PayType.wxpay).nextOnMain {
            waiting.dismiss()
            // Any earlier waiting-pay dialog is closed before the field is replaced, so only the
            // latest one is referenced.
            waitPay?.dismiss()
            waitPay = showDialog(R.layout.dialog_waiting_pay, null, null, null)
            // It stays up until the WechatPayResult handler in onCreate dismisses it.
            waitPay?.setCancelable(false)
            // Here result is JSON; its WxPayParam fields are copied one-to-one into the PayReq.
            val param = Gson().fromJson(it.result, WxPayParam::class.java)
            val req = PayReq()
            req.appId = param.appid
            req.partnerId = param.partnerId
            req.prepayId = param.prepayId
            req.packageValue = param.packageValue
            req.nonceStr = param.nonceStr
            req.timeStamp = param.timeStamp
            req.sign = param.sign
            iwxapi = WXAPIFactory.createWXAPI(this, param.appid);
            iwxapi?.sendReq(req)
        }.error {
            toastex(it)
            waiting.dismiss()
        }
    }

    /**
     * Shared end of both payment success paths.
     */
    fun afterPay() {
        finish()
    }

}
