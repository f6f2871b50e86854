package com.dorrirel.core.ui

import android.os.Bundle
import android.widget.TextView
import com.dorrirel.core.R
import com.dorrirel.core.base.BaseActivity

/**
 * Shows the title and the text of the raw resource named by the extras "title" and "rawId".
 */
class ProtocolActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_protocol)
        setTitle(intent.getStringExtra("title") ?: "", true)
        findViewById<TextView>(R.id.content).text = resources.openRawResource(intent.getIntExtra("rawId", 0)).bufferedReader().use { it.readText() }
    }
}
