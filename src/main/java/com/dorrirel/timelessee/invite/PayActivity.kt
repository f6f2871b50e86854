/*
 * Lets a lessee pay for the order named by the "requestId" extra with the wallet, WeChat or
 * Alipay. onCreate subscribes to WeChat pay results on the bus, wires the views, then loads the
 * order detail, whose price and payPrice set the submit button's label. Each payment path calls
 * CommonApi.payToken with the order id and the chosen coupon id: Alipay and WeChat pass the
 * returned result to their SDKs, while the wallet path sends the safe password along with it.
 * Every success ends in afterPay. The waitPay dialog is shared by wxpay, the bus listener and
 * onPause.
 */
package com.dorrirel.timelessee.invite

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Dialogs
import com.dylan.uiparts.activity.ActivityResult
import com.dylan.uiparts.edittext.PasswordEditText
import com.dylan.uiparts.textview.SmartTextView
import com.dylan.uiparts.views.ToastEx
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.dorrirel.core.alipay.Alipay
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.WechatPayResult
import com.dorrirel.core.enums.PayType
import com.dorrirel.core.model.CouponItem
import com.dorrirel.core.model.OrderDetail
import com.dorrirel.core.model.WxPayParam
import com.dorrirel.core.ui.ProtocolActivity
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.dynkotlins.extensions.activity
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.showDialog
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.text
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.Application
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.order.ChoiceCouponActivity
import com.dorrirel.timelessee.self.SafePasswordActivity
import io.reactivex.functions.Consumer
import org.jetbrains.anko.onClick

class PayActivity : BaseActivity() {

    /**
     * Read from the intent; 0 means no order, and the screen closes.
     */
    private var requestId: Long = 0
    /**
     * Null until the detail loads; the pay methods then send a null order id to payToken.
     */
    private var orderDetail: OrderDetail? = null
    /**
     * Only the id matters: it is rebuilt from the coupon screen's result and sent with every
     * payment.
     */
    private var validCoupon: CouponItem? = null
    /**
     * Non-cancelable dialog shown while WeChat handles the payment; cleared by the bus listener or
     * onPause.
     */
    private var waitPay: Dialog? = null
    private var iwxapi: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithLoadable(R.layout.activity_pay_request)
        setTitle("选择支付", true)
        requestId = intent.getLongExtra("requestId", 0L)
        // A missing extra reads as 0L, so the activity finishes before subscribing or loading
        // anything.
        if (requestId == 0L) {
            finish()
            return
        }
        // WechatPayResult events arrive here; the subscription is kept in the disposable field
        // from BaseActivity.
        disposable = RxBus2.getDefault().register(WechatPayResult::class.java, Consumer {
            waitPay?.dismiss()
            waitPay = null
            if (it.errCode != BaseResp.ErrCode.ERR_OK) {
                // A non-blank errStr is shown as is; otherwise the code picks a fixed message,
                // e.g. ERR_USER_CANCEL gives the cancel text and unlisted codes the unknown-error
                // text.
                val error = if (it.errStr.isNullOrBlank()) when(it.errCode) {
                    BaseResp.ErrCode.ERR_USER_CANCEL-> "取消付款"
                    BaseResp.ErrCode.ERR_SENT_FAILED-> "发送请求失败"
                    BaseResp.ErrCode.ERR_AUTH_DENIED-> "未授权"
                    BaseResp.ErrCode.ERR_UNSUPPORT-> "支付方式未授权"
                    BaseResp.ErrCode.ERR_BAN-> "签名错误"
                    else -> "未知错误"
                } else it.errStr!!
                toastex(error)
            } else {
                afterPay()
            }
        })
        ui()
        data()
    }

    override fun onPause() {
        // The WeChat waiting dialog is dismissed and cleared on every pause, so a later result
        // finds waitPay null.
        waitPay?.dismiss()
        waitPay = null
        super.onPause()
    }

    private fun ui() {
        // Each payment radio re-runs show so the submit label names the chosen method.
        findViewById<RadioButton>(R.id.wallet).onClick { show() }
        findViewById<RadioButton>(R.id.wxpay).onClick { show() }
        findViewById<RadioButton>(R.id.alipay).onClick { show() }
        findViewById<TextView>(R.id.protocol).onClick { start(Intent(this@PayActivity, ProtocolActivity::class.java).putExtra("title", "取消规则").putExtra("rawId", R.raw.lessee_cancel), this@PayActivity) }
        // Sends the current coupon id, or 0 when none, for the list to mark; the answer returns
        // under request code 100.
        findViewById<CheckBox>(R.id.coupon).onClick { Intent(this, ChoiceCouponActivity::class.java).putExtra("choicedId", validCoupon?.id ?: 0L).start(this, 100) }
        findViewById<SmartTextView>(R.id.submit).onClick {
            // Only wallet and WeChat are checked explicitly; any other state, including nothing
            // checked, pays with Alipay.
            if (findViewById<RadioButton>(R.id.wallet).isChecked) {
                walletPay()
            } else if (findViewById<RadioButton>(R.id.wxpay).isChecked) {
                wxpay()
            } else {
                alipay()
            }
        }
    }

    /** The coupon chosen in ChoiceCouponActivity is the one the payment sends. */
    @ActivityResult(requestCode = 100)
    private fun onCouponChoiced(resultCode: Int, data: Intent) {
        // A cancel keeps the earlier coupon; a missing couponId extra still yields a CouponItem
        // with id 0, not null.
        if (resultCode == RESULT_OK) validCoupon = CouponItem(data.getLongExtra("couponId", 0))
        // The checkbox mirrors whether a coupon is held, undoing the tap's own toggle when nothing
        // was picked.
        findViewById<CheckBox>(R.id.coupon).isChecked = validCoupon != null
    }

    private fun data() {
        // A null location sends 0.0 for both longitude and latitude.
        Application.application.location.let { location->
            LesseeApi.api.orderDetail(location?.longitude?:0.0, location?.latitude?:0.0, requestId)
                    .nextOnMain {
                        // Success stores the detail, refreshes the label and removes the loading
                        // overlay; an error toasts and closes, since nothing can be paid.
                        orderDetail = it
                        show()
                        loadable?.dismissLoading()
                    }
                    .error {
                        toastex(it)
                        finish()
                    }
        }
    }

    private fun show() {
        // Same fallback as ui: anything not wallet or WeChat is labelled Alipay.
        val payType = when {
            findViewById<RadioButton>(R.id.wallet).isChecked-> "钱包"
            findViewById<RadioButton>(R.id.wxpay).isChecked-> "微信"
            else-> "支付宝"
        }
        (orderDetail?.price?:0.0)
                .minus(orderDetail?.payPrice?:0.0)
                .let { discount ->
                    var info = String.format("%s支付%.2f元", payType, orderDetail?.payPrice?:0.0)
                    // A zero or negative difference adds no coupon note.
                    if (discount > 0.0) {
                        // %.0f rounds to whole yuan half up, so a 20.5 discount shows as 21.
                        info += String.format("（优惠券抵用%.0f元）", discount)
                    }
                    findViewById<SmartTextView>(R.id.submit).setText(info)
                }
    }

    private fun alipay() {
        val waiting = Dialogs.showWait(this)
        // Alipay token request; no password is sent.
        CommonApi.api.payToken(orderDetail?.id, validCoupon?.id, PayType.alipay, null)
                .nextOnMain {
                    // it.result is handed to the Alipay SDK, and the listener reports the outcome.
                    Alipay.pay(this@PayActivity, it.result, object: Alipay.AlipayListener {
                        override fun onResult(ok: Boolean, memo: String?, result: String) {
                            if (ok) {
                                ToastEx.makeText(this@PayActivity, "支付成功", Toast.LENGTH_SHORT).show()
                                waiting.dismiss()
                                afterPay()
                            } else {
                                val msg = if (memo.isNullOrBlank()) "支付失败" else memo
                                ToastEx.makeText(this@PayActivity, msg, Toast.LENGTH_LONG).show()
                            }
                            RxBus2.getDefault().post(PayActivity())
                        }
                    })
                    // The spinner is dismissed right after Alipay.pay is called, not when the
                    // listener answers.
                    waiting.dismiss()
                }.error {
                    toastex(it)
                    waiting.dismiss()
                }
    }

    private fun wxpay() {
        val waiting = Dialogs.showWait(this)
        CommonApi.api.payToken(orderDetail?.id, validCoupon?.id, PayType.wxpay, null)
                .nextOnMain {
                    // Once the token arrives, the spinner gives way to a single non-cancelable
                    // waitPay; any earlier one is dismissed first.
                    waiting.dismiss()
                    waitPay?.dismiss()
                    waitPay = showDialog(R.layout.dialog_waiting_pay, null, null, null)
                    waitPay?.setCancelable(false)
                    // it.result is JSON mapped onto WxPayParam, and each field is copied into the
                    // PayReq. The outcome comes back as the WechatPayResult bus event handled in
                    // onCreate.
                    val param = Gson().fromJson(it.result, WxPayParam::class.java)
                    val request = PayReq()
                    request.appId = param.appid
                    request.partnerId = param.partnerId
                    request.prepayId = param.prepayId
                    request.packageValue = param.packageValue
                    request.nonceStr = param.nonceStr
                    request.timeStamp = param.timeStamp
                    request.sign = param.sign
                    // The API object is created with the app id from the server's response and
                    // replaced on each attempt.
                    iwxapi = WXAPIFactory.createWXAPI(this@PayActivity, param.appid)
                    iwxapi?.sendReq(request)
                }.error {
                    toastex(it)
                    waiting.dismiss()
                }
    }

    private fun walletPay() {
        val waiting = Dialogs.showWait(this)
        LesseeApi.api.info()
                .nextOnMain { user->
                    waiting.dismiss()
                    // A null user or a null safePassword counts as no password set, so the user is
                    // offered the setup screen instead.
                    if (!(user?.safePassword?: false)) {
                        createBottomDialog(R.layout.dialog_prompt_password, null, intArrayOf(R.id.setup, R.id.cancel), OnDialogItemClickedListener{ dialog: Dialog, contentView: View, v: View ->
                            dialog.dismiss()
                            when (v.id) {
                                R.id.setup-> activity(this@PayActivity, SafePasswordActivity::class.java)
                                else-> {}
                            }
                        }).show()
                    } else {
                        showDialog(R.layout.dialog_safe_password, OnSettingDialogListener { dialog: Dialog, contentView: View ->
                            contentView.findViewById<PasswordEditText>(R.id.password).setOnEnoughListener(PasswordEditText.OnEnoughListener {
                                doWalletPay(it.text())
                                dialog.dismiss()
                            })
                            contentView.findViewById<View>(R.id.retrieve).onClick {
                                dialog.dismiss()
                                activity(this@PayActivity, SafePasswordActivity::class.java)
                            }
                        }, intArrayOf(R.id.ok, R.id.cancel), OnDialogItemClickedListener { dialog: Dialog, contentView: View, v: View ->
                            when (v.id) {
                                R.id.ok-> {
                                    val password = contentView.findViewById<TextView>(R.id.password).text()
                                    // The ok button pays only with exactly 6 characters; other
                                    // lengths toast and leave the dialog open.
                                    if (password.length != 6) {
                                        toastex("请输入6位安全密码")
                                        return@OnDialogItemClickedListener
                                    }
                                    doWalletPay(password)
                                    dialog.dismiss()
                                }
                                else-> dialog.dismiss()
                            }
                        })
                    }
                }.error {
                    toastex(it)
                    waiting.dismiss()
                }

    }
    internal fun doWalletPay(password: String) {
        val waiting = Dialogs.showWait(this, "正在支付...")
        // Unlike the other paths, this request carries the password, and its success is the
        // payment itself, so afterPay follows directly.
        CommonApi.api.payToken(orderDetail?.id, validCoupon?.id, PayType.wallet, password)
                .nextOnMain {
                    waiting.dismiss()
                    toastex("支付成功！")
                    afterPay()
                    waiting.dismiss()
                }.error {
                    toastex(it)
                    waiting.dismiss()
                }
    }

    internal fun afterPay() {
        // The same requestId goes on to PaiedActivity, and finish takes this screen off the back
        // stack.
        start(Intent(this, PaiedActivity::class.java).putExtra("requestId", requestId), this)
        finish()
    }
}
