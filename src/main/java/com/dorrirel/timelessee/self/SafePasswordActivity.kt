/*
 * Collects a phone number, an SMS captcha and a new safe password typed twice, then sends them to
 * the lessee API to set the safe password. A successful captcha request stores the returned uuid,
 * which submit sends back. It also starts a Timer countdown that keeps the send button disabled.
 * The timer field can be stopped in three places: editing the number, the end of the countdown,
 * and onDestroy. The screen finishes with RESULT_OK only after the server call succeeds.
 */
package com.dorrirel.timelessee.self

import android.app.Activity
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import com.dylan.common.sketch.Dialogs
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.onChanged
import com.dorrirel.dynkotlins.extensions.text
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R
import kotlinx.android.synthetic.main.activity_safe_password.*
import org.jetbrains.anko.enabled
import org.jetbrains.anko.onCheckedChange
import org.jetbrains.anko.onClick
import java.util.Timer
import java.util.TimerTask

class SafePasswordActivity : BaseActivity() {

    /**
     * Created for each captcha request; cancelled when the number changes, when the countdown ends
     * or when the activity is destroyed.
     */
    var timer: Timer? = null

    /**
     * Stays null until a captcha request succeeds, so submitting without one sends null.
     */
    var uuid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safe_password)
        setAutoHideSoftInput(BaseActivity.AutoHideSoftInputMode.WhenClick)
        setTitle("设置安全密码", true)
        ui()
    }

    override fun onDestroy() {
        // Stops pending ticks so they don't post UI updates after the activity is gone.
        timer?.cancel()
        super.onDestroy()
    }

    private fun ui() {
        pwd.onChanged {
            showPwd.visibility = if (pwd.text.length > 0) View.VISIBLE else View.GONE
        }
        repwd.onChanged {
            showRepwd.visibility = if (repwd.text.length > 0) View.VISIBLE else View.GONE
        }
        // Hidden at first because both fields start empty; the listeners above only react to later
        // edits.
        showPwd.visibility = View.GONE
        showRepwd.visibility = View.GONE
        showPwd.onCheckedChange { _, isChecked -> pwd.transformationMethod = if (isChecked) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance() }
        showRepwd.onCheckedChange { _, isChecked -> repwd.transformationMethod = if (isChecked) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance() }

        mobile.onChanged {
            // A new number stops any running countdown and re-enables sending at once, but the
            // stored uuid is kept.
            timer?.cancel()
            sendCaptcha.text = "发送"
            sendCaptcha.enabled = true
        }
        submit.onClick {
            val pwd = pwd.text()
            val repwd = repwd.text()
            val mobile = mobile.text().trim()
            val captcha = captcha.text().trim()
            // Checks run in this order and only the first failure is shown; unlike the number and
            // captcha, the passwords are not trimmed.
            when {
                mobile.isNullOrBlank() -> toastex("请输入手机号")
                captcha.isNullOrBlank() -> toastex("请输入验证码")
                pwd.isBlank() -> toastex("请输入密码")
                pwd != repwd -> toastex("两次输入的密码不一致！")
                else -> {
                    val waiting = Dialogs.showWait(this)
                    LesseeApi.api.setSafePassword(mobile, pwd, captcha, uuid).nextOnMain {
                        toastex("设置安全密码成功！")
                        waiting.dismiss()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }.error {
                        it.toastex()
                        waiting.dismiss()
                    }
                }
            }
        }
        sendCaptcha.onClick {
            val mobile = mobile.text().trim()
            when {
                mobile.isBlank() -> toastex("请输入手机号")
                else -> {
                    val waiting = Dialogs.showWait(this)
                    CommonApi.api.captcha(mobile).nextOnMain {
                        // The code itself comes by text message; the user types it in.
                        uuid = it?.uuid
                        waiting.dismiss()
                        timer = Timer()
                        sendCaptcha.enabled = false
                        // Count down once per second before the captcha can be requested again
                        timer?.schedule(object : TimerTask() {
                            // Each tick tests and then decrements, so the first tick after one
                            // second shows 29秒, the thirtieth shows 0秒, and the thirty-first
                            // resets the button: about 31 seconds in all.
                            var countDown = 30
                            override fun run() {
                                // The TimerTask runs on the timer's own thread, so the view
                                // updates are posted to the main thread.
                                runOnUiThread {
                                    if (countDown-- > 0) {
                                        sendCaptcha.text = "${countDown}秒"
                                    } else {
                                        timer?.cancel()
                                        sendCaptcha.text = "发送"
                                        sendCaptcha.enabled = true
                                    }
                                }
                            }
                        }, 1000, 1000)
                    }.error {
                        it.toastex()
                        waiting.dismiss()
                    }
                }
            }
        }
    }
}
