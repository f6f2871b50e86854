/*
 * Shows one invitation order chosen by a requestId extra. onCreate checks the id, wires the click
 * handlers with ui(), then calls data(), which first paints any order cached as JSON in the intent
 * and then fetches a fresh copy from the server using the current location. Each successful fetch
 * stores the result in orderDetail and calls show(). show() fills the header, status tips and
 * title, then has actions() rebuild the action grid for that status. Click handlers read
 * orderDetail when they fire, so they act on whichever order was shown last; an OrderChanged bus
 * event forces a reload that skips the cached copy.
 */
package com.dorrirel.timelessee.order

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View

import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Dialogs
import com.dylan.dyn3rdparts.ratingbar.BaseRatingBar
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.OrderChanged
import com.dorrirel.core.enums.OrderStatus
import com.dorrirel.core.enums.OrderType
import com.dorrirel.core.model.OrderDetail
import com.dorrirel.core.ui.MapDisplayActivity
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.kdateTime
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.set_image
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.Application
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.invite.PayActivity
import com.dorrirel.timelessee.leaser.DetailActivity

import io.reactivex.functions.Consumer
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import kotlinx.android.synthetic.main.activity_order_detail.*

import org.jetbrains.anko.onClick

class OrderDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithLoadable(R.layout.activity_order_detail)
        setTitle("邀约详情", true)
        // A missing extra reads as 0, which is treated as invalid, so the activity closes before
        // any UI wiring or bus registration happens.
        requestId = intent.getLongExtra("requestId", 0)
        if (requestId == 0L) {
            finish()
            return
        }
        ui()
        data()
        // Each OrderChanged event shows the loading overlay and calls data(true), so the server
        // copy replaces the page without repainting the stale intent JSON first.
        disposable = RxBus2.getDefault().register(OrderChanged::class.java, Consumer {
            loadable?.showLoading()
            data(true)
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            // data() reads the order cached in the intent, so the new one replaces the old.
            setIntent(intent)
            requestId = intent.getLongExtra("requestId", 0)
            if (requestId == 0L) {
                finish()
            } else {
                // Not forced, so a cached order in the new intent is painted before the network
                // result arrives.
                data()
            }
        }
    }

    /**
     * Right title button, which show() labels only for orders that are neither finished nor
     * cancelled; orderDetail?.id is null until an order has been shown.
     */
    override fun doRight() {
        start(Intent(this, CancelActivity::class.java)
                .putExtra("orderId", orderDetail?.id)
                .putExtra("requestId", requestId), this)
    }

    private fun ui() {
        // Coordinates and address come from the last shown order, so they are null if tapped
        // before loading completes.
        addressPanel.onClick {
            start(Intent(this@OrderDetailActivity, MapDisplayActivity::class.java)
                    .putExtra("latitude", orderDetail?.latitude)
                    .putExtra("longitude", orderDetail?.longitude)
                    .putExtra("address", orderDetail?.address)
                    ,this@OrderDetailActivity)
        }
        actions.setFocusableInTouchMode(false)
        // Nested scrolling is off so the grid moves with its parent instead of scrolling on its
        // own.
        actions.setNestedScrollingEnabled(false)
        // Two columns by default; actions() switches to one column when only one action exists.
        actions.layoutManager = GridLayoutManager(this, 2)
        // Starts with no items; actions() assigns them after each show(). The binder sets the icon
        // and label, and the click dispatches on the item's ActionType.
        actions.adapter = RecyclerAdapter<OrderDetailActivity.ActionItem>(R.layout.listitem_order_action, null) {view, _, item ->
            view.set_image(R.id.image, item.icon)
            view.set_text(R.id.name, item.name)
            view.onClick {
                when (item.type) {
                    OrderDetailActivity.ActionType.Pay -> {
                        // The pay screen gets the current order serialized to JSON alongside
                        // requestId.
                        start(Intent(this@OrderDetailActivity, PayActivity::class.java)
                                .putExtra("requestId", requestId)
                                .putExtra("orderDetail", Gson().toJson(orderDetail))
                                , this@OrderDetailActivity)
                    }
                    OrderDetailActivity.ActionType.Chat -> {
                        // The chat target id is the broker id prefixed with "b_", so broker 42
                        // opens conversation "b_42".
                        RongIM.getInstance().startConversation(this@OrderDetailActivity, Conversation.ConversationType.PRIVATE, "b_" + orderDetail?.brokerId, orderDetail?.nickname)
                    }
                    OrderDetailActivity.ActionType.Complain -> {
                        start(Intent(this@OrderDetailActivity, ComplainActivity::class.java)
                                .putExtra("orderId", orderDetail?.id)
                                , this@OrderDetailActivity)
                    }
                    OrderDetailActivity.ActionType.Code -> {
                        start(Intent(this@OrderDetailActivity, InviteCodeActivity::class.java)
                                .putExtra("orderId", orderDetail?.id)
                                , this@OrderDetailActivity)
                    }
                    OrderDetailActivity.ActionType.Score -> {
                        evaluate()
                    }
                }
            }
        }
        avatar.onClick {
            // Does nothing until an order has loaded.
            orderDetail?.let {
                start(Intent(this@OrderDetailActivity, DetailActivity::class.java)
                        .putExtra("leaserId", it.brokerId), this@OrderDetailActivity)
            }
        }
    }

    /**
     * Opens a bottom sheet with three rating bars; taps on ok submit, and any other reported tap
     * just closes the sheet.
     */
    fun evaluate() {
        this@OrderDetailActivity.createBottomDialog(R.layout.dialog_evaluate, null, intArrayOf(R.id.ok),
                object : OnDialogItemClickedListener {
                    override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                        if (clickedView.id == R.id.ok) {
                            // Ratings are truncated to whole numbers, so 3.5 stars is sent as 3.
                            val datas = contentView.findViewById<BaseRatingBar>(R.id.datas).getRating().toInt()
                            val time = contentView.findViewById<BaseRatingBar>(R.id.time).getRating().toInt()
                            val total = contentView.findViewById<BaseRatingBar>(R.id.total).getRating().toInt()
                            // The wait dialog is dismissed on both success and error.
                            val waiting = Dialogs.showWait(this@OrderDetailActivity)
                            LesseeApi.api.evaluate(orderDetail?.id, datas, time, total)
                                    .flatMap {
                                        val location = Application.application.location
                                        LesseeApi.api.orderDetail(location?.longitude ?: 0.0, location?.latitude ?: 0.0, requestId)
                                    }
                                    .nextOnMain {
                                        toastex(this@OrderDetailActivity, "提交评价成功！")
                                        orderDetail = it
                                        // show() rebuilds the actions from the refetched order
                                        // before both dialogs close.
                                        show()
                                        waiting.dismiss()
                                        dialog.dismiss()
                                    }
                                    .error {
                                        waiting.dismiss()
                                        toastex(it)
                                    }
                        } else {
                            dialog.dismiss()
                        }
                    }
                }
        ).show()
    }

    /**
     * force skips the cached intent copy; the server request runs in both cases.
     */
    private fun data(force: Boolean = false) {
        if (!force && intent.hasExtra("orderDetail")) {
            // Malformed JSON yields null, so nothing is painted until the network reply arrives.
            orderDetail = try {
                Gson().fromJson(intent.getStringExtra("orderDetail"), OrderDetail::class.java)
            } catch (e: Exception) {
                null
            }
            if (orderDetail != null) {
                show()
            }
        }
        // Without a known location, 0.0/0.0 is sent as the coordinates.
        val location = Application.application.location
        LesseeApi.api.orderDetail(location?.longitude ?: 0.0, location?.latitude ?: 0.0, requestId)
                .nextOnMain {
                    orderDetail = it
                    show()
                }
                .error {
                    toastex(it)
                    finish()
                }
    }

    /**
     * Paints orderDetail; when it is null, only the loading overlay is dismissed.
     */
    fun show() {
        orderDetail?.let {
            Picasso.with(this).load(it.avatar)
                    .placeholder(R.drawable.default_avatar)
                    .transform(CropCircleTransformation())
                    .into(avatar)
            leaser.text = it.nickname
            // The start time is fully formatted and the end time only as hours and minutes, giving
            // a line shaped like date, weekday, start, then "~" and the end.
            time.text = "时间：" + it.activityTime.kdateTime("yyyy年MM月dd EEEE HH:mm") + it.activityEndtime.kdateTime("~HH:mm")
            duration.text = "时长：" + OrderListActivity.formatDuration(it) + "小时"
            remark.text = "备注：" + it.remark
            address.text = it.address
            activity.text = "类别：" + it.activityName
            price.text = "￥：" + it.price
            address.text = it.address
            distance.text = it.kilometer.toString() + "KM"
            // The extra top actions appear only for direct orders that are still matching.
            actionTop.visibility = if (it.status == OrderStatus.matching && it.type == OrderType.direct) View.VISIBLE else View.GONE
            topPanel.visibility = View.VISIBLE
            // Statuses with no case here, such as matching, hide the whole status panel.
            when (it.status) {
                OrderStatus.waitpay -> {
                    status.text = "待付款"
                    tips.text = "对方已接受邀请，请支付邀约费用，平台会暂时保留款项，订单结束后才会转给对方。邀约时间以时间经纪人确认到达并输入您的邀约码开始计时。"
                }
                OrderStatus.waitmeet -> {
                    status.text = "待见面"
                    tips.text = "请按时到达约会地点，时间经纪人到达后请点击“我的邀约码”并告知对方。对方确认到达并输入邀约码后开始计时。"
                }
                OrderStatus.meeting -> {
                    status.text = "见面中"
                    tips.text = "恭喜您邀约成功。"
                }
                OrderStatus.cancel -> {
                    status.text = "已取消"
                    tips.text = "邀约已取消，您可重新发起邀约。"
                }
                OrderStatus.finish -> {
                    status.text = "已完成"
                    tips.text = "邀约已完成。"
                }
                else -> {
                    topPanel.visibility = View.GONE
                }
            }
            actions()
            // Finished and cancelled orders get no cancel button in the title.
            if (it.status == OrderStatus.finish || it.status == OrderStatus.cancel) {
                setTitle("订单详情", true);
            } else {
                setTitle("订单详情", true, "取消邀约");
            }
        }
        // Runs whether or not an order was painted, so a forced reload never leaves the overlay
        // stuck.
        loadable?.dismissLoading()
    }

    private fun actions() {
        // Statuses without a case give null, which empties the grid.
        val items = when (orderDetail?.status) {
            OrderStatus.waitpay -> {
                listOf(ActionItem(ActionType.Pay, "去支付", R.drawable.order_action_pay),
                        ActionItem(ActionType.Chat, "聊天", R.drawable.order_action_chat))
            }
            OrderStatus.meeting -> {
                listOf(ActionItem(ActionType.Complain, "投诉与建议", R.drawable.order_action_suggest),
                        ActionItem(ActionType.Chat, "聊天", R.drawable.order_action_chat))
            }
            OrderStatus.waitmeet -> {
                listOf(ActionItem(ActionType.Code, "我的邀约码", R.drawable.order_action_code),
                        ActionItem(ActionType.Chat, "聊天", R.drawable.order_action_chat))
            }
            OrderStatus.finish -> {
                // The score action is offered whenever the flag is not true, so a null flag shows
                // it too.
                if (orderDetail?.enEvaluate != true) {
                    listOf(ActionItem(ActionType.Complain, "投诉与建议", R.drawable.order_action_suggest),
                            ActionItem(ActionType.Score, "评价", R.drawable.order_action_score))
                } else {
                    listOf(ActionItem(ActionType.Complain, "投诉与建议", R.drawable.order_action_suggest))
                }
            }
            else -> {
                null
            }
        }
        (actions.adapter as RecyclerAdapter<ActionItem>).items = items
        // Elvis binds tighter than ==, so this is (size or 0) == 1: one item gets a single column,
        // while zero or two items keep two.
        if (items?.size ?: 0 == 1) {
            actions.layoutManager = GridLayoutManager(this, 1)
        } else {
            actions.layoutManager = GridLayoutManager(this, 2)
        }
    }

    /**
     * Each value selects one branch of the grid's click handler in ui().
     */
    private enum class ActionType {
        Pay,
        Chat,
        Complain,
        Code,
        Score
    }

    /**
     * One grid cell: the action to run, its label and its drawable resource.
     */
    private data class ActionItem(val type: ActionType, val name: String, val icon: Int)

    /**
     * The last order painted by show(); every click handler and doRight read it when they fire.
     */
    var orderDetail: OrderDetail? = null
    /**
     * Taken from the launching intent; 0 means the extra was absent and closes the screen.
     */
    var requestId = 0L
}
