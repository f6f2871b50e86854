/*
 * Lets the user cancel a trip request. The order and request ids come from the launching intent,
 * and the screen closes at once if there is no request id. Otherwise it shows preset cancel
 * reasons and a free-text box. Tapping a row toggles one shared selection and redraws the list.
 * Submit prefers typed text over the preset, calls the cancel API behind a wait dialog, and on
 * success posts an OrderChanged event before closing. The title bar's right action opens the
 * cancellation rules page.
 */
package com.dorrirel.timelessee.order

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Dialogs
import com.dylan.uiparts.recyclerview.InnerRecyclerView
import com.dylan.uiparts.textview.SmartTextView
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.OrderChanged
import com.dorrirel.core.ui.ProtocolActivity
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.set_image
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.text
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.R
import android.widget.EditText
import org.jetbrains.anko.onClick

class CancelActivity : BaseActivity() {
    private var orderId: Long = 0L
    /**
     * Only requestId is sent to the cancel call; orderId just tags the OrderChanged event, so a
     * zero orderId does not block cancelling.
     */
    private var requestId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_cancel)
        setTitle("取消行程", true, "《取消规则》")
        orderId = intent.getLongExtra("orderId", 0L)
        requestId = intent.getLongExtra("requestId", 0L)
        // With no request id there is nothing to cancel, so the screen finishes before any list or
        // click handler is set up.
        if (requestId == 0L) {
            finish()
        } else {
            ui()
        }
    }

    override fun doRight() {
        Intent(this, ProtocolActivity::class.java).putExtra("title", "取消规则").putExtra("rawId", R.raw.lessee_cancel).start(this)
    }

    private data class PresetItem(val icon: Int, val reason: String)
    /**
     * Holds the single selected preset, or null for none; it is compared by data-class equality,
     * and the listed items all differ by reason text.
     */
    private var choicedPreset: PresetItem? = null

    private fun ui() {
        val presets = listOf<PresetItem>(
                PresetItem(R.drawable.abolish_1, "行程有变。"),
                PresetItem(R.drawable.abolish_2, "时间经纪人太远~"),
                PresetItem(R.drawable.abolish_4, "联系不上时间经纪人~"),
                PresetItem(R.drawable.abolish_5, "误发~"),
                PresetItem(R.drawable.abolish_6, "时间经纪人要求取消！"),
                PresetItem(R.drawable.abolish_7, "时间经纪人找不到路！"),
                PresetItem(R.drawable.abolish_8, "时间经纪人态度恶劣~"),
                PresetItem(R.drawable.abolish_9, "与照片视频出入太大~")
        )
        findViewById<InnerRecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<InnerRecyclerView>(R.id.recyclerView).adapter = RecyclerAdapter<PresetItem>(R.layout.listitem_cancel_reason, presets) {
            view, index, item ->
            view.set_image(R.id.icon, item.icon)
            view.set_text(R.id.reason, item.reason)
            // The checkbox is recomputed from choicedPreset on every bind, which is why a click
            // refreshes the whole list rather than one row.
            view.set_image(R.id.checked, if (item == choicedPreset) R.drawable.checkbox_checked else R.drawable.checkbox_normal)
            view.onClick {
                // Tapping the selected row clears the choice and tapping another replaces it; for
                // example, tapping "误发~" twice leaves nothing chosen.
                choicedPreset = if (choicedPreset == item) null else item
                findViewById<InnerRecyclerView>(R.id.recyclerView).adapter.notifyDataSetChanged()
            }
        }
        findViewById<SmartTextView>(R.id.submit).onClick {
            var content: String? = findViewById<EditText>(R.id.content).text().trim()
            // Fall back to the chosen preset reason when nothing was typed
            if (content.isNullOrBlank()) content = choicedPreset?.reason
            // Reached only when the text box is blank and no preset is selected.
            if (content.isNullOrBlank()) {
                toastex("请选择或者输入取消原因！")
            } else {
                val waiting = Dialogs.showWait(this)
                // On failure the error is toasted and only the wait dialog is dismissed, so the
                // screen stays open to retry.
                LesseeApi.api.cancel(requestId, content)
                        .nextOnMain {
                            toastex("取消订单成功！")
                            // The event is posted before finish so that listeners can refresh the
                            // order with this orderId.
                            RxBus2.getDefault().post(OrderChanged(orderId))
                            waiting.dismiss()
                            finish()
                        }.error { it.toastex(); waiting.dismiss() }
            }
        }
    }
}
