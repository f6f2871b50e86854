/*
 * Shows a layout without a title bar whose download text opens a web page for fetching another
 * app.
 */
package com.dorrirel.timelessee.home

import android.os.Bundle
import com.dylan.common.sketch.Actions
import com.dylan.uiparts.textview.SmartTextView
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.timelessee.R
import org.jetbrains.anko.find
import org.jetbrains.anko.onClick

class BrokerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewNoTitlebar(R.layout.activity_broker_logon)
        setTitle("", true)
        ui()
    }

    private fun ui() {
        // The address is hard-coded here, so pointing at a different package means editing this
        // string.
        find<SmartTextView>(R.id.download).onClick {
            Actions.openUrl(this, "http://a.app.qq.com/o/simple.jsp?pkgname=com.example.timeleaser")
        }
    }

}
