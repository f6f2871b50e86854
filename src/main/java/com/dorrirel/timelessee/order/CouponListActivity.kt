/*
 * Shows the user's coupons as a read-only, paged, pull-to-refresh list with each coupon's status.
 * Refresh resets pageIndex to 0 and load-more keeps counting up. data() sends the page number to
 * LesseeApi.api.coupons and puts the results into allCoupons, which the adapter reads directly. A
 * page-0 response replaces the list, and later pages are appended.
 */
package com.dorrirel.timelessee.order

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.dylan.uiparts.recyclerview.RecyclerViewDivider
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.enums.CouponStatus
import com.dorrirel.core.model.CouponItem
import com.dorrirel.dynkotlins.extensions.kdateTime
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.set_textColor
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.R
import kotlinx.android.synthetic.main.activity_orders.*

class CouponListActivity: BaseActivity() {

    // Index of the next page to request. Refresh sets it to 0, each request advances it, and a
    // failed request sets it back.
    private var pageIndex = 0
    private val allCoupons = ArrayList<CouponItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)
        setTitle("我的优惠券", true)
        ui()
    }

    private fun ui() {
        pullable.setOnRefreshListener { pageIndex = 0; data() }
        pullable.setOnLoadMoreListener { data() }
        recycleView.adapter = RecyclerAdapter<CouponItem>(R.layout.listitem_coupon_item, allCoupons) { view, index, item ->
            view.set_text(R.id.reason, item.reason)
            view.set_text(R.id.date, item.endtime.kdateTime("yyyy-MM-dd HH:mm") + "过期")
            view.set_text(R.id.price, "￥%.2f".format(item.price))
            // The text comes from the status enum's desc, and a null status passes null to
            // set_text.
            view.set_text(com.dorrirel.core.R.id.status, item.status?.desc)
            // Only unused coupons get the darker colour on reason and price. Any other status, or
            // a null one, gets the lighter grey.
            view.set_textColor(if (item.status == CouponStatus.unused) 0xFF555555.toInt() else 0xFFAAAAAA.toInt(), R.id.reason, R.id.price)
        }
        recycleView.layoutManager = LinearLayoutManager(this)
        recycleView.addItemDecoration(RecyclerViewDivider().setColor(0xFFEEEEEE.toInt()).setSize(1))
        pullable.postDelayed({pullable.isRefreshing = true}, 500)
    }

    private fun data() {
        // Post-increment: this request fetches the current page, and the following load-more
        // fetches the next one. Refresh resets the counter to 0 first. A failed request puts its
        // page back.
        val pageIndex = this.pageIndex++
        LesseeApi.api.coupons(pageIndex)
                .nextOnMain {
                    // The local copy of the page number, not the field, decides this. A refresh
                    // response clears old rows even if later requests have since moved the field
                    // on.
                    if (pageIndex == 0) allCoupons.clear()
                    it.result?.let { allCoupons.addAll(it) }
                    recycleView.adapter?.notifyDataSetChanged()
                    // Load-more stays enabled only while the server reports more pages, and
                    // missing page info disables it.
                    pullable.setLoadMoreEnabled(it.page?.hasMore ?: false)
                    pullable.isRefreshing = false
                    pullable.isLoadingMore = false
                }
                .error {
                    this.pageIndex = pageIndex
                    it.toastex()
                    // Both indicators are cleared on success and on failure alike.
                    pullable.isRefreshing = false
                    pullable.isLoadingMore = false
                }
    }
}
