/*
 * Lets the user pick one coupon from a paged, pull-to-refresh list and hands its id back to the
 * caller. The preselected id comes from the "choicedId" extra. A row click stores that row's id
 * and redraws the list, so only the row with a matching id shows a checked box. The right title
 * button returns the id as "couponId" with RESULT_OK. Pages from LesseeApi.api.coupons go into
 * allCoupons, which the adapter reads directly, and a refresh resets pageIndex to 0 so the first
 * page replaces the list.
 */
package com.dorrirel.timelessee.order

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.dylan.uiparts.recyclerview.RecyclerViewDivider
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.model.CouponItem
import com.dorrirel.dynkotlins.extensions.kdateTime
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.set_image
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.R
import kotlinx.android.synthetic.main.activity_orders.*
import org.jetbrains.anko.onClick

class ChoiceCouponActivity: BaseActivity() {

    /**
     * 0 means nothing is chosen, and doRight refuses to return a result while it stays 0.
     */
    private var choicedCouponId: Long = 0
    private var pageIndex = 0
    private val allCoupons = ArrayList<CouponItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)
        setTitle("我的优惠券", true, "使用")
        choicedCouponId = intent.getLongExtra("choicedId", 0)
        ui()
    }

    override fun doRight() {
        if (choicedCouponId == 0L) {
            toastex("请选择优惠券")
        } else {
            setResult(RESULT_OK, Intent().putExtra("couponId", choicedCouponId))
            finish()
        }
    }

    private fun ui() {
        pullable.setOnRefreshListener { pageIndex = 0; data() }
        pullable.setOnLoadMoreListener { data() }
        recycleView.adapter = RecyclerAdapter<CouponItem>(R.layout.listitem_coupon_item2, allCoupons) { view, index, item ->
            view.set_text(R.id.reason, item.reason)
            view.set_text(R.id.date, item.endtime.kdateTime("yyyy-MM-dd HH:mm") + "过期")
            view.set_text(R.id.price, "￥%.2f".format(item.price))
            // The checkbox is compared with the current choice on every bind, so the full
            // notifyDataSetChanged after a click both checks the new row and unchecks the old one.
            view.set_image(R.id.checked, if (item.id == choicedCouponId) R.drawable.checkbox_checked else R.drawable.checkbox_normal)
            view.onClick {
                choicedCouponId = item.id
                recycleView.adapter.notifyDataSetChanged()
            }
        }
        recycleView.layoutManager = LinearLayoutManager(this)
        recycleView.addItemDecoration(RecyclerViewDivider().setColor(0xFFEEEEEE.toInt()).setSize(1))
        // Shows the refresh indicator 500 ms after setup, and data() itself is called only from
        // the two listeners above.
        pullable.postDelayed({pullable.isRefreshing = true}, 500)
    }

    private fun data() {
        // The post-increment makes this request fetch the current page and the next load-more
        // fetch the following one, e.g. refresh asks for 0, then load-more asks for 1.
        val pageIndex = this.pageIndex++
        LesseeApi.api.coupons(pageIndex)
                .nextOnMain {
                    // A page-0 response replaces the list instead of appending, so refreshing
                    // after scrolling does not duplicate rows.
                    if (pageIndex == 0) allCoupons.clear()
                    it.result?.let { allCoupons.addAll(it) }
                    recycleView.adapter?.notifyDataSetChanged()
                    // Missing page info counts as no more pages and turns load-more off.
                    pullable.setLoadMoreEnabled(it.page?.hasMore ?: false)
                    pullable.isRefreshing = false
                    pullable.isLoadingMore = false
                }
                .error {
                    it.toastex()
                    pullable.isRefreshing = false
                    pullable.isLoadingMore = false
                }
    }
}
