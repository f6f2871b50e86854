/*
 * Shows the invite code for one order, one character per cell in a six-column grid. The order id
 * comes from the "orderId" extra, and 0 closes the screen at once. Otherwise
 * InviteApi.api.inviteCode is called, and ui(code) builds the grid and dismisses the loading view.
 * A null result closes the screen, and an error shows a toast and then closes it.
 */
package com.dorrirel.timelessee.order

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import com.dorrirel.core.api.InviteApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.R
import kotlinx.android.synthetic.main.activity_invite_code.*

class InviteCodeActivity: BaseActivity() {

    private var orderId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithLoadable(R.layout.activity_invite_code)
        setTitle("邀约码", true)
        orderId = intent.getLongExtra("orderId", 0)
        if (orderId == 0L) finish() else data()
    }


    private fun ui(code: String) {
        // Six columns, so an 8-character code fills one row and puts 2 cells on a second row.
        recyclerView.layoutManager = GridLayoutManager(this, 6)
        // map turns each character into its own string, so "AB12" becomes four cells: "A", "B",
        // "1", "2".
        recyclerView.adapter = RecyclerAdapter<String>(R.layout.listitem_invite_code, code.map { "$it" }) { view, index, item ->
            view.set_text(R.id.number, item)
        }
        loadable?.dismissLoading()
    }

    private fun data() {
        InviteApi.api.inviteCode(orderId)
                .nextOnMain {
                    // A null result closes the screen without showing a grid or a message.
                    it.result?.let{ ui(it) } ?: finish()
                }
                .error {
                    it.toastex()
                    finish()
                }
    }
}
