/*
 * Lets the user reset a password by mobile number: the send button requests a captcha and starts a
 * countdown, and submit checks the fields and calls the reset API. The uuid returned by the
 * captcha request is kept in a field and sent with the reset. The countdown timer is shared by the
 * send handler, the mobile field's change handler and onDestroy, and any of them may cancel it.
 */
package com.dorrirel.timelessee.user

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.dylan.common.sketch.Dialogs
import com.dylan.uiparts.textview.SmartTextView
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.onChanged
import com.dorrirel.dynkotlins.extensions.text
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.onCheckedChange
import org.jetbrains.anko.onClick

class RetrieveActivity : BaseActivity() {
    /**
     * Set from the captcha response and passed to retrieve; still null if submit runs before any
     * captcha request has succeeded.
     */
    var uuid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_retrieve)
        setAutoHideSoftInput(AutoHideSoftInputMode.WhenClick)
        setTitle("登录", true)
        ui()
    }

    override fun onDestroy() {
        // Stops the countdown so that no further tick posts UI updates to a destroyed activity.
        timer?.cancel()
        super.onDestroy()
    }

    private var timer: Timer? = null
    private fun ui() {
        // Each reveal checkbox is shown only while its field holds text; both checkboxes start
        // hidden below.
        findViewById<EditText>(R.id.pwd).onChanged {
            (findViewById<CheckBox>(R.id.showPwd)).visibility = if ((findViewById<EditText>(R.id.pwd)).text.length > 0) View.VISIBLE else View.GONE
        }
        findViewById<EditText>(R.id.repwd).onChanged {
            (findViewById<CheckBox>(R.id.showRepwd)).visibility = if ((findViewById<EditText>(R.id.repwd)).text.length > 0) View.VISIBLE else View.GONE
        }
        (findViewById<CheckBox>(R.id.showPwd)).visibility = View.GONE
        (findViewById<CheckBox>(R.id.showRepwd)).visibility = View.GONE
        // Checked shows the password as plain text, and unchecked masks it again.
        findViewById<CheckBox>(R.id.showPwd).onCheckedChange { _, b ->
            (findViewById<EditText>(R.id.pwd)).transformationMethod = if (b) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        }
        findViewById<CheckBox>(R.id.showRepwd).onCheckedChange { _, b ->
            (findViewById<EditText>(R.id.repwd)).transformationMethod = if (b) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        }
        // A changed number ends any running countdown and re-enables sending, so a captcha can be
        // requested for the new number at once.
        findViewById<EditText>(R.id.mobile).onChanged {
            timer?.cancel()
            findViewById<SmartTextView>(R.id.sendCaptcha).text = "发送"
            findViewById<SmartTextView>(R.id.sendCaptcha).isEnabled = true
        }
        findViewById<SmartTextView>(R.id.submit).onClick {
            val pwd = findViewById<EditText>(R.id.pwd).text()
            val repwd = findViewById<EditText>(R.id.repwd).text()
            // Mobile and captcha are trimmed, but the passwords are compared exactly as typed.
            val mobile = findViewById<EditText>(R.id.mobile).text().trim()
            val captcha = findViewById<EditText>(R.id.captcha).text().trim()
            // Checks run in order and stop at the first failure: mobile, captcha, a non-blank
            // password, then a matching repeat.
            if (mobile.isNullOrBlank()) {
                toastex("请输入手机号")
                return@onClick
            }
            if (captcha.isNullOrBlank()) {
                toastex("请输入验证码")
                return@onClick
            }
            if (pwd.isBlank()) {
                toastex("请输入密码")
                return@onClick
            }
            if (pwd != repwd) {
                toastex("两次输入的密码不一致！")
                return@onClick
            }
            val waiting = Dialogs.showWait(this)
            // On success the screen closes; on error the message is shown and the wait dialog is
            // dismissed so the user can retry.
            LesseeApi.api.retrieve(mobile, pwd, captcha, uuid).nextOnMain {
                toastex("重置密码成功，请使用新密码登录！")
                waiting.dismiss()
                finish()
            }.error {
                toastex(it)
                waiting.dismiss()
            }
        }
        findViewById<SmartTextView>(R.id.sendCaptcha).onClick {
            val mobile = findViewById<EditText>(R.id.mobile).text().trim()
            if (mobile.isNullOrBlank()) {
                toastex("请输入手机号")
                return@onClick
            }
            val waiting = Dialogs.showWait(this)
            CommonApi.api.captcha(mobile).nextOnMain {
                // The code itself comes by text message; the user types it in.
                uuid = it?.uuid
                waiting.dismiss()
                timer = Timer()
                // The button stays disabled until the countdown ends or the mobile number changes.
                findViewById<SmartTextView>(R.id.sendCaptcha).isEnabled = false
                // Counts down once per second, then re-enables the send button
                timer?.schedule(object: TimerTask() {
                    var countDown = 30
                    override fun run() {
                        runOnUiThread {
                            // Post-decrement: the first tick, one second in, tests 30 and shows
                            // 29; the tick that finds 0 cancels the timer and restores the button,
                            // about 31 seconds after sending.
                            if (countDown-- > 0) {
                                findViewById<SmartTextView>(R.id.sendCaptcha).text = "${countDown}秒"
                            } else {
                                timer?.cancel()
                                findViewById<SmartTextView>(R.id.sendCaptcha).text = "发送"
                                findViewById<SmartTextView>(R.id.sendCaptcha).isEnabled = true
                            }
                        }
                    }
                }, 1000, 1000)
            }.error {
                toastex(it)
                waiting.dismiss()
            }
        }
    }
}
