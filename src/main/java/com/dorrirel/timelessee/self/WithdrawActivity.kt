/*
 * Lets the user withdraw wallet balance to a bound account. onCreate lays out the screen, wires
 * the click handlers in ui(), then loads the balance and the bound accounts in data(). Tapping
 * submit checks the amount and the selected type, then asks the server whether a safe password is
 * set. If none is set, a prompt offers to set one. Otherwise a password dialog collects the
 * password and calls submit, which sends the withdrawal, broadcasts BalanceChanged and closes the
 * screen.
 */
package com.dorrirel.timelessee.self

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Dialogs
import com.dylan.uiparts.activity.ActivityResult
import com.dylan.uiparts.edittext.PasswordEditText
import com.dorrirel.timelessee.R
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.BalanceChanged
import com.dorrirel.core.enums.PayType
import com.dorrirel.core.model.AccountResult
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.dynkotlins.extensions.activity
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.showDialog
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.text
import com.dorrirel.dynkotlins.extensions.toastex

import kotlinx.android.synthetic.main.activity_self_withdraw.*

import org.jetbrains.anko.find
import org.jetbrains.anko.onClick

class WithdrawActivity : BaseActivity() {
    /**
     * Starts as alipay and is switched only by the wxpay and alipay row clicks. Both the submit
     * click and submit() refuse wxpay.
     */
    private var withdrawType = PayType.alipay
    /**
     * Stays null until account() succeeds in data(); it is read only to fill the two account
     * labels.
     */
    private var accounts: AccountResult? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithLoadable(R.layout.activity_self_withdraw)
        setTitle("提现", true)
        ui()
        data()
    }

    @SuppressLint("SetTextI18n")
    private fun ui() {
        submit.onClick {
            // Empty or non-numeric input becomes 0.0 and is rejected, as is "99.5"; "100" passes.
            if ((amount.text().toDoubleOrNull() ?: 0.0) < 100) {
                toastex("最小提现金额为100元")
                return@onClick
            }
            if (withdrawType == PayType.wxpay) {
                toastex("暂不支持微信提现！")
                return@onClick
            }
            // Both the success and error branches dismiss this wait dialog.
            val waiting = Dialogs.showWait(this@WithdrawActivity)
            LesseeApi.api.info()
                .nextOnMain {
                    waiting.dismiss()
                    // A null info result or a null flag counts as no safe password set.
                    val safePassword = it?.safePassword ?: false
                    if (!safePassword) {
                        // Both buttons close the prompt; only setup goes on to open
                        // SafePasswordActivity.
                        createBottomDialog(R.layout.dialog_prompt_password, null, intArrayOf(R.id.setup, com.dorrirel.core.R.id.cancel), object : OnDialogItemClickedListener {
                            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                                dialog.dismiss()
                                if (clickedView.id == R.id.setup) activity(SafePasswordActivity::class.java)
                            }
                        }).show()
                    } else {
                        showDialog(R.layout.dialog_safe_password, object : OnSettingDialogListener {
                            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                                // Submits automatically once the widget reports enough input. This
                                // path has no six-character check of its own, unlike the OK button
                                // below.
                                contentView.findViewById<PasswordEditText>(com.dorrirel.core.R.id.password).setOnEnoughListener {
                                    val password = it.text()
                                    submit(password)
                                    dialog.dismiss()
                                }
                                // The retrieve link closes the dialog and opens the same screen
                                // used to set the password.
                                contentView.find<View>(com.dorrirel.core.R.id.retrieve).onClick {
                                    dialog.dismiss()
                                    activity(SafePasswordActivity::class.java)
                                }
                            }
                        }, intArrayOf(R.id.ok, com.dorrirel.core.R.id.cancel), object : OnDialogItemClickedListener {
                            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                                if (clickedView.id == R.id.ok) {
                                    val password = contentView.findViewById<TextView>(com.dorrirel.core.R.id.password).text()
                                    // The dialog stays open on a wrong length, so the user can
                                    // retype.
                                    if (password.length != 6) toastex("请输入6位安全密码") else {
                                        submit(password)
                                        dialog.dismiss()
                                    }
                                } else {
                                    dialog.dismiss()
                                }
                            }
                        })
                    }
                }.error {
                    toastex(it)
                    waiting.dismiss()
                }
        }
        // Only moves the checkbox highlight; the withdrawal itself is still refused later for this
        // type.
        wxpay.onClick {
            withdrawType = PayType.wxpay
            wxIcon.setImageResource(R.drawable.checkbox_checked)
            aliIcon.setImageResource(R.drawable.checkbox_normal)
        }
        alipay.onClick {
            withdrawType = PayType.alipay
            wxIcon.setImageResource(R.drawable.checkbox_normal)
            aliIcon.setImageResource(R.drawable.checkbox_checked)
        }
        wxAccount.onClick {
            toastex("暂不支持微信提现！")
        }
        aliAccount.onClick {
            // Request code 100 routes the result to onAccountChanged.
            Intent(this@WithdrawActivity, AlipayActivity::class.java).putExtra("account", "").start(this@WithdrawActivity, 100)
        }
    }
    /**
     * Updates only the visible label from the "aliAccount" extra. The accounts field is not
     * changed, and a null result or missing extra leaves the text as it was.
     */
    @ActivityResult(requestCode = 100)
    private fun onAccountChanged(data: Intent?) {
        (data?.getStringExtra("aliAccount"))?.let { aliAccount.text = it }
    }
    @SuppressLint("SetTextI18n")
    private fun data() {
        // -1.0 is the default when no balance extra was passed. Any value at or above -0.01, such
        // as 0.0 shown as "0.00", is displayed directly; otherwise the balance is fetched from
        // wallet().
        val balanceData = intent.getDoubleExtra("balance", -1.0)
        if (balanceData >= -0.01F) {
            balance.text = String.format("%.2f", balanceData)
        } else {
            LesseeApi.api.wallet()
                .nextOnMain {
                    balance.text = String.format("%.2f", it.balance)
                }.error {
                    toastex(it)
                    // Both loads close the screen on failure, so the user cannot submit without a
                    // shown balance or account state.
                    finish()
                }
        }
        LesseeApi.api.account()
            .nextOnMain {
                accounts = it
                // Null or blank values show a prompt to bind instead of the account.
                if (accounts?.wxAccount.isNullOrBlank()) {
                    wxAccount.text = "尚未绑定微信账号，点击绑定！"
                } else {
                    wxAccount.text = accounts?.wxAccount
                }
                if (accounts?.aliAccount.isNullOrBlank()) {
                    aliAccount.text = "尚未绑定支付宝账号，点击绑定！"
                } else {
                    aliAccount.text = accounts?.aliAccount
                }
                loadable?.dismissLoading()
            }.error {
                toastex(it)
                finish()
            }
    }

    /**
     * Repeats the amount and type checks because it is reached from both password paths, the
     * auto-submit and the OK button.
     */
    fun submit(password: String) {
        val amount = amount.text().toDoubleOrNull()
        if ((amount ?: 0.0) < 100) {
            toastex("最小提现金额为100元")
            return
        }
        if (withdrawType == PayType.wxpay) {
            toastex("暂不支持微信提现！")
            return
        }
        val waiting = Dialogs.showWait(this)
        // withdrawType is sent as its toString() form.
        LesseeApi.api.withdraw(amount, withdrawType.toString(), password)
            .nextOnMain {
                waiting.dismiss()
                // Posted before finish so other screens listening on RxBus2 can refresh their
                // balance.
                RxBus2.getDefault().post(BalanceChanged())
                toastex("申请提现成功！")
                finish()
            }.error {
                toastex(it)
                waiting.dismiss()
            }
    }
}
