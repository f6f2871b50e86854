/*
 * Shows the about screen. It sets the layout and title, then fills the version label and wires the
 * protocol label to open ProtocolActivity. The activity's title and a raw resource id are passed
 * as intent extras.
 */
package com.dorrirel.timelessee.home

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.dylan.common.utils.Utility
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.ui.ProtocolActivity
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.timelessee.R
import org.jetbrains.anko.find
import org.jetbrains.anko.onClick

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setTitle("关于我们", true)
        ui()
    }

    private fun ui() {
        // The label is "v" followed by the installed version name, so a version name of 1.2.0
        // shows as v1.2.0.
        find<TextView>(R.id.version).text = "v" + Utility.getVerName(this)
        find<TextView>(R.id.protocol).onClick { start(Intent(this, ProtocolActivity::class.java)
                .putExtra("title", "取消规则")
                .putExtra("rawId", R.raw.app_protocol), this) }

    }

}
