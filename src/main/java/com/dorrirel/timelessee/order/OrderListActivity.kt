/*
 * Shows the user's orders as a paged list with pull-to-refresh and load-more, where tapping a row
 * opens a screen chosen by the order's type and status. Pull-to-refresh and OrderChanged bus
 * events set pageIndex to 0 before calling data(). Load-more calls data() with pageIndex
 * unchanged. data() fetches one page from LesseeApi using the app's location, then clears or
 * extends allOrders and notifies the adapter, which reads that same list. The companion object
 * holds the relative-time and hour-count helpers.
 */
package com.dorrirel.timelessee.order

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView

import com.dylan.common.rx.RxBus2
import com.dylan.dyn3rdparts.swipetoloadlayout.SwipeToLoadLayout
import com.dylan.uiparts.recyclerview.RecyclerViewDivider
import com.dylan.uiparts.textview.SmartTextView
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.OrderChanged
import com.dorrirel.core.enums.Gender
import com.dorrirel.core.enums.OrderStatus
import com.dorrirel.core.enums.OrderType
import com.dorrirel.core.model.OrderDetail
import com.dorrirel.dynkotlins.extensions.kdateTime
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.set_image
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.set_visible
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.Application
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.invite.InviteWaitingActivity
import com.dorrirel.timelessee.invite.RequestWaitingActivity
import com.dorrirel.timelessee.leaser.DetailActivity

import io.reactivex.functions.Consumer

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import java.util.Date

import org.jetbrains.anko.onClick

class OrderListActivity: BaseActivity() {

    /**
     * The adapter is given this list instance, so it must be changed in place and followed by
     * notifyDataSetChanged. Assigning a new list would leave the adapter showing the old one.
     */
    private val allOrders = mutableListOf<OrderDetail>()
    /**
     * This is the next page to request. Page 0 is the first page, and its response replaces the
     * whole list.
     */
    private var pageIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)
        setTitle("订单列表", true)
        ui()
        // Any OrderChanged event reloads from page 0, so the list shows the change.
        compositeDisposable =
            RxBus2.getDefault().register(OrderChanged::class.java, Consumer {
                pageIndex = 0
                data()
            }, compositeDisposable)
    }

    private fun ui() {
        findViewById<SwipeToLoadLayout>(R.id.pullable).setOnRefreshListener {
            pageIndex = 0
            data()
        }
        // pageIndex is not reset here, so this requests the page after the last one requested.
        findViewById<SwipeToLoadLayout>(R.id.pullable).setOnLoadMoreListener {
            data()
        }
        // This binder runs for each row and sets every view it touches, because recycled row views
        // would otherwise keep values from an earlier order.
        findViewById<RecyclerView>(R.id.recycleView).adapter = RecyclerAdapter(R.layout.listitem_order_item , allOrders) { view :View, index:Int, order->
            view.findViewById<ImageView>(R.id.invite_leaser_avatar)?.apply {
                Picasso.with(this@OrderListActivity).load(order.avatar).placeholder(R.drawable.default_avatar).transform(CropCircleTransformation()).into(this)
                onClick {
                    start(Intent(this@OrderListActivity, DetailActivity::class.java).putExtra("leaserId", order.brokerId), this@OrderListActivity)
                }
            }
            // A null brokerId counts as 0, which hides objectivePanel.
            view.set_visible((order.brokerId ?:0L) != 0L, R.id.objectivePanel)
            view.set_text(R.id.username, order.nickname)
            view.set_visible(order.kilometer != null, R.id.distance)
            // The text is set even when kilometer is null, which gives "nullkm", but the line
            // above hides the view in that case.
            view.set_text(R.id.distance, "${order.kilometer}km")
            val genderRes = when(order.gender) {
                Gender.male-> R.drawable.gender_male
                Gender.female-> R.drawable.gender_female
                else-> R.drawable.gender_secret
            }
            view.set_image(R.id.gender, genderRes)
            val status = view.findViewById<SmartTextView>(R.id.status)
            // A direct order that is still matching shows the invite label instead of the status
            // description.
            if (order.status == OrderStatus.matching && order.type ==OrderType.direct) status.text = "邀约中"
            else status.text = order.status?.desc
            // Statuses share colours in pairs. Any other status, including null, gets the scoring
            // colour.
            val bkColor = when(order.status) {
                OrderStatus.matching, OrderStatus.waitpay -> R.color.orderMatching
                OrderStatus.waitmeet, OrderStatus.meeting-> R.color.orderWorking
                OrderStatus.cancel, OrderStatus.finish-> R.color.orderFinished
                else-> R.color.orderScoring
            }
            status.setBackgroundColor(status.resources.getColor(bkColor))

            view.set_text(io.rong.imkit.R.id.time, order.activityTime?.kdateTime("EEEE HH:mm") )
            view.set_text(R.id.activity, "项目：${order.activityName}")
            view.set_text(R.id.duration, "时长：${formatDuration(order)}小时")
            view.set_text(R.id.address, "地址：${order.address}")
            view.set_text(R.id.remark, "备注：${order.remark}")

            // A cancelled order's row gets no tap action. The listener is cleared explicitly
            // because a recycled view may still hold one from another order.
            if (OrderStatus.cancel == order.status) view.setOnClickListener(null)
            else view.onClick {
                // The first matching branch wins: publish and matching go to
                // RequestWaitingActivity, direct and matching go to InviteWaitingActivity, and
                // everything else goes to OrderDetailActivity.
                val intent = when {
                    order.type == OrderType.publish && order.status == OrderStatus.matching-> Intent(this, RequestWaitingActivity::class.java)
                    order.type == OrderType.direct && order.status == OrderStatus.matching-> Intent(this, InviteWaitingActivity::class.java)
                    else-> Intent(this, OrderDetailActivity::class.java)
                }
                // The whole order is passed as a Gson JSON string next to requestId.
                start(intent.putExtra("requestId", order.requestId).putExtra("orderDetail", Gson().toJson(order)), this)
            }
        }
        findViewById<RecyclerView>(R.id.recycleView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycleView).addItemDecoration(RecyclerViewDivider().setColor(0xffeeeeee.toInt()).setSize(1))
        // The refresh indicator is switched on 500 ms after the views are set up.
        findViewById<SwipeToLoadLayout>(R.id.pullable).postDelayed({ findViewById<SwipeToLoadLayout>(R.id.pullable).isRefreshing = true }, 500)
    }

    private fun data() {
        // The page to fetch is captured before the counter advances, so the response can tell
        // whether it is the first page even if more requests follow. A failed request puts its
        // page back.
        var index = pageIndex++
        val location = Application.application.location
        // Without a known location, the coordinates 0.0, 0.0 are sent.
        LesseeApi.api.orderList(location?.longitude ?: 0.0, location?.latitude ?: 0.0, index).nextOnMain({
            // index is the page this request asked for. Page 0 replaces the list, and later pages
            // append to it.
            if (index == 0) allOrders.clear()
            it.result?.let { allOrders.addAll(it) }
            findViewById<RecyclerView>(R.id.recycleView).adapter?.notifyDataSetChanged()
            // Load-more stays enabled only while the response reports more pages. If the page info
            // is missing, load-more is disabled.
            findViewById<SwipeToLoadLayout>(R.id.pullable).isLoadMoreEnabled = it.page?.hasMore ?: false
            findViewById<SwipeToLoadLayout>(R.id.pullable).setRefreshing(false)
            findViewById<SwipeToLoadLayout>(R.id.pullable).setLoadingMore(false)
        }).error {
            pageIndex = index
            it.toastex()
            findViewById<SwipeToLoadLayout>(R.id.pullable).setRefreshing(false)
            findViewById<SwipeToLoadLayout>(R.id.pullable).setLoadingMore(false)
        }
    }

    companion object {
        /**
         * diff is in whole seconds. For example, 90 s ago gives "1分钟前". Two hours ago on the same
         * day gives "2小时前". The day test divides epoch millis by the day length, so days are split
         * at UTC midnight. Older times get the full date. A future time has a negative diff and
         * gives "刚刚".
         */
        fun formatTime(time: Date?): String {
            return when {
                time == null-> ""
                else-> {
                    val ktime = time.time
                    val now = System.currentTimeMillis()
                    val diff = (now - ktime) / 1000
                    when {
                        diff < 10-> "刚刚"
                        diff < 60-> "${diff}秒前"
                        diff < 3600-> "${diff / 60}分钟前"
                        (ktime / DateUtils.DAY_IN_MILLIS) == (now / DateUtils.DAY_IN_MILLIS)-> "${diff / 3600}小时前"
                        else -> time.kdateTime("yyyy-MM-dd HH:mm") ?: ""
                    }
                }
            }
        }

        // Whole hours between start and end, with one minute of slack
        fun formatDuration(order: OrderDetail): Int {
            // Missing times count as 0. For example, 14:00 to 16:59 plus one minute is exactly 3
            // h, giving 3. 14:00 to 15:58 gives 1 h 59 m, which truncates to 1.
            return (((order.activityEndtime?.time ?: 0L) - (order.activityTime?.time ?: 0L) + DateUtils.MINUTE_IN_MILLIS) / DateUtils.HOUR_IN_MILLIS).toInt()
        }
    }
}
