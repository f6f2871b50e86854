/*
 * Shows the account security screen with two rows: tapping password opens PasswordActivity, and
 * tapping safePassword opens SafePasswordActivity, where the safe password is set with an SMS
 * captcha.
 */
package com.dorrirel.timelessee.self

import android.os.Bundle
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.dynkotlins.extensions.activity
import com.dorrirel.timelessee.R
import kotlinx.android.synthetic.main.activity_self_security.*
import org.jetbrains.anko.onClick

class SecurityActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_self_security)
        setTitle("账户安全", true)
        ui()
    }

    private fun ui() {
        password.onClick {
            activity(PasswordActivity::class.java)
        }
        safePassword.onClick {
            activity(SafePasswordActivity::class.java)
        }
    }
}
