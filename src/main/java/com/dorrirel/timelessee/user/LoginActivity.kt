/*
 * Runs the sign-in screen. It inflates the layout, then wires the password field, its
 * show-password toggle, the submit button and the retrieve button. Submit checks both fields,
 * shows a wait dialog and calls the login API. On success it stores the user token, connects
 * imService with the returned IM token, opens HomeActivity, returns RESULT_OK and finishes; on
 * error it shows the error and dismisses the dialog.
 */
package com.dorrirel.timelessee.user

import android.app.Activity
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View

import com.dylan.common.sketch.Dialogs
import com.dorrirel.core.Application
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.dynkotlins.extensions.activity
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.onChanged
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.home.HomeActivity

import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.onCheckedChange
import org.jetbrains.anko.onClick

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setAutoHideSoftInput(AutoHideSoftInputMode.WhenClick)
        setTitle("登录", true)
        // ui() must come after setContentView, because the synthetic view properties resolve
        // against the inflated layout.
        ui()
    }

    private fun ui() {
        // The toggle appears only while the field has text, so clearing the field hides it again.
        password.onChanged {
            showPassword.visibility = if (password.text.isNotEmpty()) View.VISIBLE else View.GONE
        }
        showPassword.visibility = View.GONE
        // Checked shows the password as plain text; unchecked masks it again.
        showPassword.onCheckedChange { _, isChecked ->
            password.transformationMethod = if (isChecked) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        }
        submit.onClick {
            // Only the username is trimmed. The password is sent as typed, spaces included, though
            // an all-space password fails the isBlank check.
            val mobile = username.text.toString().trim()
            val passwd = password.text.toString()
            if (mobile.isBlank()) {
                toastex("请输入用户名")
                return@onClick
            }
            if (passwd.isBlank()) {
                toastex("请输入密码")
                return@onClick
            }
            // Both the success and the error branch dismiss this dialog.
            val waiting = Dialogs.showWait(this@LoginActivity)
            LesseeApi.api.login(mobile, passwd).nextOnMain {
                Application.application.userToken = it.token
                Application.application.imService.connect(it.imToken)
                waiting.dismiss()
                activity(HomeActivity::class.java)
                // The result is set before finish() so the caller receives RESULT_OK.
                setResult(Activity.RESULT_OK)
                finish()
            }.error {
                it.toastex()
                waiting.dismiss()
            }
        }
        retrieve.onClick {
            activity(RetrieveActivity::class.java)
        }
    }
}
