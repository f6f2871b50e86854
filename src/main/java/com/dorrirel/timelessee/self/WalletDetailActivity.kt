/*
 * Lists wallet transactions page by page from the lessee API, with pull-to-refresh and load-more.
 * Fetched items accumulate in accounts, which the adapter reads directly, so data() changes that
 * list and then notifies the adapter. Refresh, load-more and data() share pageIndex: refresh
 * resets it to 0, and data() advances it before each request.
 */
package com.dorrirel.timelessee.self

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.enums.AccountType
import com.dorrirel.core.model.AccountItem
import com.dorrirel.dynkotlins.extensions.kdateTime
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.R
import kotlinx.android.synthetic.main.activity_wallet_detail.*
import kotlinx.android.synthetic.main.listitem_wallet_item.view.*

class WalletDetailActivity : BaseActivity() {
    private var pageIndex: Int = 0
    // The adapter holds this same list, so it is only cleared and appended to, never replaced.
    private val accounts: MutableList<AccountItem> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_detail)
        setTitle("明细", true)
        ui()
        data()
    }

    private fun ui() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = RecyclerAdapter<AccountItem>(R.layout.listitem_wallet_item, accounts) { v, index, item ->
            v.set_text(com.dorrirel.core.R.id.name, item.name)
            v.set_text(R.id.date, item.createtime.kdateTime("yyyy-MM-dd HH:mm"))
            var color: Int
            var prifix: String
            // Cash, expense and punish entries are outgoing and get one colour with a minus sign,
            // so a price of 20.0 shows as -20.00; every other type gets the grey colour and a plus
            // sign.
            when (item.type) {
                AccountType.cash, AccountType.expense, AccountType.punish -> {
                    color = 0xFFEA20EF.toInt()
                    prifix = "-"
                }
                else -> {
                    color = 0xFF555555.toInt()
                    prifix = "+"
                }
            }
            v.price.setTextColor(color)
            v.price.text = "%s%.2f".format(prifix, item.price)
            // Show the month header only on the first item of each month
            v.month.visibility = if (index == 0 || item.createtime.kdateTime("yyyyMM") != accounts[index - 1].createtime.kdateTime("yyyyMM")) View.VISIBLE else View.GONE
            v.month.text = item.createtime.kdateTime("yyyy年MM月")
        }
        // The old rows stay visible until page 0 arrives and data() clears them, so a failed
        // refresh keeps what was already shown.
        pullable.setOnRefreshListener {
            pageIndex = 0
            data()
        }
        // Load-more requests the current pageIndex, which data() has already moved past the last
        // page requested.
        pullable.setOnLoadMoreListener {
            data()
        }
    }
    private fun data() {
        // Keep the requested page before advancing the counter: a refresh requests page 0 and
        // leaves pageIndex at 1, so the next load-more asks for page 1. A failed request puts
        // its page back.
        val index = pageIndex
        ++pageIndex
        LesseeApi.api.walletDetail(index).nextOnMain {
            if (index == 0) accounts.clear()
            it.result?.let(accounts::addAll)
            recyclerView.adapter.notifyDataSetChanged()
            // A missing page descriptor or hasMore value counts as no further pages and turns
            // load-more off.
            pullable.setLoadMoreEnabled(it.page?.hasMore?:false)
            pullable.isRefreshing = false
            pullable.isLoadingMore = false
        }.error {
            pageIndex = index
            toastex(it)
            pullable.isRefreshing = false
            pullable.isLoadingMore = false
        }
    }
}
