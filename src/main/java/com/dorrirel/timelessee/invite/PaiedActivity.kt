/*
 * Shows the payment result screen for one request. Its submit button opens OrderDetailActivity for
 * that request, posts OrderChanged on the bus and closes this screen.
 */
package com.dorrirel.timelessee.invite

import android.content.Intent
import android.os.Bundle

import com.dylan.common.rx.RxBus2
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.OrderChanged
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.order.OrderDetailActivity

import kotlinx.android.synthetic.main.activity_pay_result.*

import org.jetbrains.anko.onClick

class PaiedActivity : BaseActivity() {

    private var requestId: Long = 0L

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_result)
        setTitle("支付成功", true)
        requestId = intent.getLongExtra("requestId", 0L)
        // A missing requestId extra reads as 0, and the screen then closes without wiring the
        // button.
        if (requestId == 0L) finish() else ui()
    }

    private fun ui() {
        submit.onClick {
            start(Intent(this@PaiedActivity, OrderDetailActivity::class.java).putExtra("requestId", requestId), this@PaiedActivity)
            RxBus2.getDefault().post(OrderChanged(requestId))
            finish()
        }
    }
}
