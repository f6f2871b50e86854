/*
 * Collects the current password and a new password typed twice, checks them locally, then sends
 * the change through the lessee API. The reveal toggles for the two new-password fields appear
 * only while their field holds text, and each toggle switches its field between masked and plain
 * display. Only a successful response closes the screen; an error leaves it open with a toast.
 */
package com.dorrirel.timelessee.self

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.dylan.common.sketch.Dialogs
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.onChanged
import com.dorrirel.dynkotlins.extensions.text
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R
import java.util.Timer
import org.jetbrains.anko.sdk15.listeners.onCheckedChange
import org.jetbrains.anko.sdk15.listeners.onClick

class PasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_self_password)
        setAutoHideSoftInput(AutoHideSoftInputMode.WhenClick)
        setTitle("修改密码", true)
        ui()
    }

    private var timer: Timer? = null
    private var uuid: String? = null

    private fun ui() {
        findViewById<EditText>(R.id.pwd).onChanged {
            // Recomputed on every text change, so clearing the field hides its toggle again.
            findViewById<CheckBox>(R.id.showPwd).visibility = if (findViewById<EditText>(R.id.pwd).text.isEmpty()) View.GONE else View.VISIBLE
        }
        findViewById<EditText>(R.id.repwd).onChanged {
            findViewById<CheckBox>(R.id.showRepwd).visibility = if (findViewById<EditText>(R.id.repwd).text.isEmpty()) View.GONE else View.VISIBLE
        }
        // All three toggles start hidden; only pwd and repwd have listeners that can show theirs
        // again.
        findViewById<CheckBox>(R.id.showOldPwd).visibility = View.GONE
        findViewById<CheckBox>(R.id.showPwd).visibility = View.GONE
        findViewById<CheckBox>(R.id.showRepwd).visibility = View.GONE
        // Checked shows the characters through HideReturnsTransformationMethod; unchecked restores
        // PasswordTransformationMethod masking.
        findViewById<CheckBox>(R.id.showOldPwd).onCheckedChange { _, b ->
            findViewById<EditText>(R.id.oldPwd).transformationMethod =
                if (b) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        }
        findViewById<CheckBox>(R.id.showPwd).onCheckedChange { _, b ->
            findViewById<EditText>(R.id.pwd).transformationMethod =
                if (b) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        }
        findViewById<CheckBox>(R.id.showRepwd).onCheckedChange { _, b ->
            findViewById<EditText>(R.id.repwd).transformationMethod =
                if (b) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        }
        findViewById<TextView>(R.id.submit).onClick {
            val oldpwd = text(findViewById<EditText>(R.id.oldPwd))
            val pwd = text(findViewById<EditText>(R.id.pwd))
            val repwd = text(findViewById<EditText>(R.id.repwd))
            // The checks run in order and stop at the first failure. For example, with an old
            // password filled in, pwd "abc" and repwd "" fails at the blank repwd check, while pwd
            // "abc" and repwd "abd" fails at the mismatch check.
            if (oldpwd.isBlank()) {
                toastex("请输入当前密码")
            } else if (repwd.isBlank()) {
                toastex("请输入新密码")
            } else if (pwd != repwd) {
                toastex("两次输入的密码不一致！")
            } else {
                // The wait dialog is dismissed on both the success and the error path, so the form
                // becomes usable again after a failed request.
                val waitDialog = Dialogs.showWait(this)
                LesseeApi.api.password(oldpwd, pwd).nextOnMain {
                    toastex("修改密码成功！")
                    waitDialog.dismiss()
                    finish()
                }.error {
                    toastex(it)
                    waitDialog.dismiss()
                }
            }
        }
    }

}
