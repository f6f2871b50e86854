/*
 * Entry screen with two buttons, each opening another screen for a result under request code 101.
 * It calls the application's version check on every creation and closes when either screen
 * returns.
 */
package com.dorrirel.timelessee.user

import android.os.Bundle
import android.widget.TextView
import com.dylan.uiparts.activity.ActivityResult
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.dynkotlins.extensions.activity
import com.dorrirel.timelessee.Application
import com.dorrirel.timelessee.R
import org.jetbrains.anko.onClick

class WelcomeActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        Application.application.checkVersion()
        ui()
    }

    private fun ui() {
        findViewById<TextView>(R.id.login).onClick {
            activity(LoginActivity::class.java, 101)
        }
        findViewById<TextView>(R.id.logon).onClick {
            activity(LogonActivity::class.java, 101)
        }
    }

    /**
     * Both buttons use request code 101, so a result from either screen ends up here and finishes
     * the welcome screen.
     */
    @ActivityResult(requestCode = 101)
    private fun onLogined() {
        finish()
    }
}
