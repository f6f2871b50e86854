/*
 * Drives the lessee app's order flows end to end against the local Backend: OrderSteps builds
 * orders in successive states (accepted, paid, meeting) through the app's own API plus direct HTTP
 * calls made as leaser 1, and gives the tests screen helpers that settle the main looper, read
 * shown texts and click by text. Each helper that takes a request id defaults to building the
 * previous state, so `meeting()` runs `paid()`, which runs `accepted()`. The tests then launch
 * activities with those request or order ids, act on views and dialogs, and check toasts, started
 * intents, order status, wallet balance and what the Backend recorded.
 */
package com.dorrirel.timelessee

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.api.InviteApi
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.bus.OrderChanged
import com.dorrirel.core.enums.OrderStatus
import com.dorrirel.core.enums.PayType
import com.dorrirel.core.ui.MapDisplayActivity
import com.dorrirel.timelessee.invite.PaiedActivity
import com.dorrirel.timelessee.invite.PayActivity
import com.dorrirel.timelessee.order.CancelActivity
import com.dorrirel.timelessee.order.ChoiceCouponActivity
import com.dorrirel.timelessee.order.CouponListActivity
import com.dorrirel.timelessee.order.ComplainActivity
import com.dorrirel.timelessee.order.InviteCodeActivity
import com.dorrirel.timelessee.order.OrderDetailActivity
import com.dorrirel.timelessee.order.OrderListActivity
import com.dorrirel.timelessee.self.SafePasswordActivity
import com.dylan.common.rx.RxBus2
import com.dorrirel.timelessee.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.a.a as WxChecksum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.android.synthetic.main.activity_order_detail.*
import android.support.v7.widget.RecyclerView
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.net.HttpURLConnection
import java.net.URL

/** Steps that the order and wallet tests share: orders in each state through the app's API and the leaser's side, and the screen. */
abstract class OrderSteps : AppTest() {

    /** A direct invitation to leaser 1 that the leaser accepted (waitpay); its request id. */
    fun accepted(): Long {
        // 150f is the amount that the pay screen later shows as 150.00, or as 130.00 once the
        // account's 20 coupon applies; `blockingFirst` waits for the created request id.
        val id = InviteApi.api.request(1, 1, 2, 150f, null, "2030-01-01 10:00", null, null, 120.15, 30.27, "西湖", "带伞").blockingFirst()
        // Acting as the leaser moves the request to waitpay, which the app's own token cannot do.
        leaser("api/broker/response/receive?requestId=$id")
        return id
    }

    /**
     * Opens a GET on the Backend carrying leaser 1's token as the `token` header and returns the
     * whole response body as text; a failing status surfaces as an IOException from `inputStream`.
     */
    fun leaser(path: String) = (URL(Backend.baseUrl + path).openConnection() as HttpURLConnection)
            .apply { setRequestProperty("token", Backend.leaserToken(1)) }.inputStream.reader().readText()

    /**
     * Fetches the lessee's view of a request; its `id` is the order id that the pay, invite code
     * and complaint calls take, distinct from the request id.
     */
    fun detail(requestId: Long) = LesseeApi.api.orderDetail(0.0, 0.0, requestId).blockingFirst()

    /** Pays the order through Alipay, the provider's notice included (waitmeet). */
    fun paid(requestId: Long = accepted()): Long {
        // Asking for a pay token only opens a pending trade; the order stays waitpay until the
        // next line reports that trade paid.
        CommonApi.api.payToken(detail(requestId).id, null, PayType.alipay, null).blockingFirst()
        // The newest pending trade is the one just opened, so this relies on no other trade being
        // opened in between.
        Backend.paid(Backend.pendingTrades.last())
        return requestId
    }

    fun meeting(requestId: Long = paid()): Long {
        val order = detail(requestId)
        // The leaser reports arrival with the invite code that the lessee's side fetches for the
        // same order, which is what moves a paid order to meeting.
        leaser("api/broker/broker/arrive?orderId=${order.id}&code=" + InviteApi.api.inviteCode(order.id).blockingFirst().result)
        return requestId
    }

    /**
     * Runs main-looper work due within the next 100 ms of shadow time, so posted and slightly
     * delayed UI updates land before views are read.
     */
    fun settle() = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))

    /**
     * Depth-first collection of shown TextView texts; a hidden view also hides its whole subtree,
     * so text in a GONE panel never counts.
     */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * `settle().let { true }` only forces the settle to run before the texts are read; the check
     * is a substring match, so "130.00" also matches the longer pay label.
     */
    fun shows(activity: Activity, text: String) = settle().let { true } && texts(activity.window.decorView).any { it.contains(text) }

    /** Clicks the shown view whose text is [text], or its nearest clickable parent. */
    fun click(root: View, text: String) {
        fun find(v: View): View? = when {
            !v.isShown -> null
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        // Settling first lets pending adapter binds create the rows that are searched.
        settle()
        var view: View = find(root) ?: throw AssertionError("no $text in ${texts(root)}")
        // Climbs from the matched text to the first ancestor that reacts to a click, for example a
        // list row whose TextView has no listener of its own; a Checkable such as a RadioButton
        // stops the climb too.
        while (!view.hasOnClickListeners() && view !is android.widget.Checkable) view = view.parent as View
        view.performClick()
    }

    fun setSafePassword(mobile: String) {
        val captcha = CommonApi.api.captcha(mobile).blockingFirst()
        LesseeApi.api.setSafePassword(mobile, "123456", captcha.captcha, captcha.uuid).blockingFirst()
    }

    /**
     * Polls until the latest toast equals the text exactly; an earlier toast with the same text
     * already satisfies it, which is why the cancel test resets the toasts between rounds.
     */
    fun toast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    fun picked(activity: Activity, pick: Intent, width: Int = 40, height: Int = 30) {
        // Writes a blank RGB PNG of the requested size to a temp file, then hands it back as the
        // gallery picker's result in `extra_result_items` for the pick intent that the screen
        // started.
        val file = java.io.File.createTempFile("photo", ".png").apply { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", this) }
        org.robolectric.Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                Intent().putExtra("extra_result_items", arrayListOf(com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem(file.path))))
    }

    /** What the WeChat app sends back to the app's WXPayEntryActivity after a payment. */
    fun wechatAnswer(code: Int): Intent {
        // The response's error code is written into the bundle by the SDK's own `toBundle`, so the
        // entry activity reads it as it would a real reply.
        val answer = android.os.Bundle().also { com.tencent.mm.opensdk.modelpay.PayResp().apply { errCode = code }.toBundle(it) }
        val content = "weixin://sendresp?appid=wxstandin"
        // The checksum extra is `WxChecksum.a` taken over the same content string, SDK version 1
        // and package name that the other extras carry.
        return Intent().putExtras(answer).putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", WxChecksum.a(content, 1, "com.tencent.mm"))
    }

    /**
     * Looks up a view in the most recently shown dialog; it throws if no dialog has been shown
     * yet.
     */
    fun dialog(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    /** Submits the pay screen with Alipay's SDK answering success until the paid screen opens, then the provider's notice. */
    fun alipayPaid(pay: Activity) {
        // "9000" is the SDK result that the pay screen accepts as paid; without it, the payAlipay
        // test expects the cancelled toast and no next screen.
        PayTask.setTestResult("9000")
        try {
            pay.findViewById<View>(R.id.submit).performClick()
            until { started(pay)?.component?.className == PaiedActivity::class.java.name }
        } finally {
            // Cleared in `finally` so a failed wait cannot leave success forced for later tests.
            PayTask.setTestResult(null)
        }
        // The SDK answer only opens the paid screen; the order becomes waitmeet once the
        // provider's notice for the trade arrives here.
        Backend.paid(Backend.pendingTrades.last())
    }
}

/** Jobs 14-18: pay, the orders and their detail, complain, the invite code, coupons. */
class OrderJobsTest : OrderSteps() {

    // Job 14: wallet pay asks to set a safe password first, refuses a wrong one, pays with the right one.
    @Test
    fun payWithWallet() {
        val mobile = newMobile()
        customer(mobile)
        val id = accepted()
        val pay = launch(PayActivity::class.java, Intent().putExtra("requestId", id))
        // The new account's 20 coupon is applied by default, 150 − 20 = 130, and wallet pay is
        // preselected.
        until { shows(pay, "钱包支付130.00元（优惠券抵用20元）") }
        pay.findViewById<View>(R.id.submit).performClick()
        until { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.setup) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.setup).performClick()
        assertEquals(SafePasswordActivity::class.java.name, started(pay)!!.component!!.className)
        setSafePassword(mobile)
        CommonApi.api.recharge(200.0, PayType.alipay).blockingFirst()
        Backend.paid(Backend.pendingTrades.last())
        // The wrong password comes first and must be refused with a toast, then the right one
        // pays; the dialog must be showing (its retrieve link visible) before each entry.
        for (password in listOf("654321", "123456")) {
            pay.findViewById<View>(R.id.submit).performClick()
            until { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.retrieve)?.isShown == true }
            // No confirm button is clicked, so setting the six digits is expected to submit by
            // itself.
            ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.password).setText(password)
            if (password == "654321") toast("安全密码错误")
        }
        toast("支付成功！")
        // Requires that no logged "url:" line under the dynkotlins tag carries a `safePassword=`
        // parameter.
        assertTrue(ShadowLog.getLogsForTag("dynkotlins").none { it.msg.startsWith("url:") && it.msg.contains("safePassword=") })
        val next = started(pay)!!
        assertEquals(PaiedActivity::class.java.name, next.component!!.className)
        assertEquals(OrderStatus.waitmeet, detail(id).status)
        // Recharged 200, paid 130: 200 − 130 = 70 left.
        assertEquals(70.0, LesseeApi.api.wallet().blockingFirst().balance, 0.001)
        val paied = launch(PaiedActivity::class.java, next)
        paied.findViewById<View>(R.id.submit).performClick()
        val detail = started(paied)!!
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(id, detail.getLongExtra("requestId", 0))
    }

    // Job 14: Alipay answers unpaid unless its SDK says 9000; WeChat's answer comes back through WXPayEntryActivity.
    @Test
    fun payWithAlipayAndWechat() {
        customer()
        val id = accepted()
        var pay = launch(PayActivity::class.java, Intent().putExtra("requestId", id))
        // Waiting for the price means the order detail has loaded before the pay method is
        // switched.
        until { shows(pay, "130.00") }
        pay.findViewById<RadioButton>(R.id.alipay).performClick()
        assertTrue(shows(pay, "支付宝支付130.00元"))
        pay.findViewById<View>(R.id.submit).performClick()
        // Without a forced SDK result the Alipay answer counts as not paid, so the screen stays
        // and starts nothing.
        toast("用户取消了支付")
        assertEquals(null, started(pay))
        alipayPaid(pay)
        assertEquals(OrderStatus.waitmeet, detail(id).status)

        val other = accepted()
        pay = launch(PayActivity::class.java, Intent().putExtra("requestId", other))
        // The second order shows the full 150.00, because the account's only coupon went to the
        // first order.
        until { shows(pay, "150.00") }
        pay.findViewById<RadioButton>(R.id.wxpay).performClick()
        for (code in listOf(-2, 0)) {
            pay.findViewById<View>(R.id.submit).performClick()
            // Submitting with WeChat selected shows a waiting dialog, and the answer is only
            // delivered once that dialog is up.
            until { ShadowDialog.getLatestDialog()?.let { it.isShowing && texts(it.window!!.decorView).contains("正在等待支付结果…") } == true }
            // Code −2 is a cancelled payment and must close the dialog with the cancel toast; code
            // 0 must lead to the paid screen.
            launch(WXPayEntryActivity::class.java, wechatAnswer(code))
            until { ShadowDialog.getLatestDialog()?.isShowing != true }
            if (code == -2) toast("取消付款")
        }
        assertEquals(PaiedActivity::class.java.name, started(pay)!!.component!!.className)
    }

    // Job 15: the list pages and refreshes on OrderChanged; each status gets its label.
    @Test
    fun orderList() {
        customer()
        // 19 plain requests + `accepted()` + `paid()` (which runs its own `accepted()`) = 21
        // orders, one more than the first page of 20.
        repeat(19) { InviteApi.api.request(1, 1, 2, 150f, null, "2030-01-01 10:00", null, null, 120.15, 30.27, "西湖", null).blockingFirst() }
        accepted()
        paid()
        val list = launch(OrderListActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.recycleView)
        until { rows.adapter!!.itemCount == 20 }
        assertTrue(shows(list, "待见面") && shows(list, "待付款"))
        list.findViewById<com.dylan.dyn3rdparts.swipetoloadlayout.SwipeToLoadLayout>(R.id.pullable).isLoadingMore = true
        // Loading more fetches the second page, which holds the 21st order.
        until { rows.adapter!!.itemCount == 21 }
        accepted()
        // Posting OrderChanged reloads from the first page: the newest order (waitpay) comes first
        // and the count returns to 20 of now 22 orders.
        RxBus2.getDefault().post(OrderChanged(0))
        @Suppress("UNCHECKED_CAST")
        until { (rows.adapter as com.dorrirel.dynkotlins.ui.RecyclerAdapter<com.dorrirel.core.model.OrderDetail>).items!![0].status == OrderStatus.waitpay }
        assertEquals(20, rows.adapter!!.itemCount)
        click(list.window.decorView, "待付款")
        assertEquals(OrderDetailActivity::class.java.name, started(list)!!.component!!.className)
    }

    // Job 15: the detail offers the actions of its status: pay and chat, the invite code, complain, score, the map.
    @Test
    fun orderDetailActions() {
        customer()
        fun open(id: Long) = launch(OrderDetailActivity::class.java, Intent().putExtra("requestId", id)).also { a -> until { a.orderDetail != null } }
        // A matching order has no status panel; once accepted and reloaded, the panel shows again.
        val matching = InviteApi.api.request(1, 1, 2, 150f, null, "2030-01-01 10:00", null, null, 120.15, 30.27, "西湖", null).blockingFirst()
        var detail = open(matching)
        // A request that is still matching has no status, so the top panel is hidden until the
        // leaser accepts it.
        assertEquals(View.GONE, detail.topPanel.visibility)
        leaser("api/broker/response/receive?requestId=$matching")
        RxBus2.getDefault().post(OrderChanged(matching))
        until { detail.status.text == "待付款" }
        assertEquals(View.VISIBLE, detail.topPanel.visibility)
        click(detail.actions, "去支付")
        assertEquals(PayActivity::class.java.name, started(detail)!!.component!!.className)
        click(detail.actions, "聊天")
        // The chat intent's `targetId` names leaser 1 as "b_1".
        assertEquals("b_1", started(detail)!!.data!!.getQueryParameter("targetId"))
        detail.addressPanel.performClick()
        val map = started(detail)!!
        assertEquals(MapDisplayActivity::class.java.name, map.component!!.className)
        // The map receives the request's latitude, 30.27.
        assertEquals(30.27, map.getDoubleExtra("latitude", 0.0), 0.0)
        detail = open(paid())
        click(detail.actions, "我的邀约码")
        assertEquals(InviteCodeActivity::class.java.name, started(detail)!!.component!!.className)
        detail = open(meeting())
        assertEquals("见面中", detail.status.text)
        click(detail.actions, "投诉与建议")
        assertEquals(ComplainActivity::class.java.name, started(detail)!!.component!!.className)
        val id = meeting()
        // Moves the Backend's clock three hours ahead so that the meeting's time has passed and
        // the score action is offered.
        Backend.clock = { System.currentTimeMillis() + 3 * 3600_000L }
        try {
            detail = open(id)
            click(detail.actions, "评价")
            val dialog = ShadowDialog.getLatestDialog()
            listOf(R.id.datas, R.id.time, R.id.total).forEach { dialog.findViewById<RatingBar>(it).rating = 4.5f }
            dialog.findViewById<View>(R.id.ok).performClick()
            toast("提交评价成功！")
            // Once the score is submitted, one action remains.
            assertEquals(1, detail.actions.adapter!!.itemCount)
        } finally {
            // Restored in `finally` so later tests see real time even if the score flow fails.
            Backend.clock = System::currentTimeMillis
        }
    }

    // Job 15: cancelling with a preset reason, or a typed one that wins over it; none at all is refused.
    @Test
    fun cancel() {
        customer()
        val id = paid()
        val detail = launch(OrderDetailActivity::class.java, Intent().putExtra("requestId", id))
        until { detail.orderDetail != null }
        detail.findViewById<View>(R.id.titlebar_right).performClick()
        // The title's right button only starts CancelActivity; it is launched here with that
        // started intent.
        val cancel = launch(CancelActivity::class.java, started(detail)!!)
        cancel.findViewById<View>(R.id.submit).performClick()
        toast("请选择或者输入取消原因！")
        click(cancel.window.decorView, "误发~")
        cancel.findViewById<View>(R.id.submit).performClick()
        toast("取消订单成功！")
        assertEquals(OrderStatus.cancel, detail(id).status)
        // The Alipay payment of 130 is refunded into the wallet, which held nothing before.
        assertEquals(130.0, LesseeApi.api.wallet().blockingFirst().balance, 0.001)
        until { detail.status.text == "已取消" }
        val other = accepted()
        // Clears the earlier success toast so that the next `toast` wait needs a new one.
        ShadowToast.reset()
        val typed = launch(CancelActivity::class.java, Intent().putExtra("requestId", other))
        click(typed.window.decorView, "误发~")
        // Both a preset reason and typed text are given; the typed one is expected to win, with
        // the surrounding spaces trimmed.
        typed.findViewById<EditText>(R.id.content).setText(" 下雨了 ")
        typed.findViewById<View>(R.id.submit).performClick()
        toast("取消订单成功！")
        val messages = CommonApi.api.systemMessage(0).blockingFirst().result!!
        // The newest system message ends with the trimmed typed reason, not the preset one.
        assertTrue(messages.first().content.endsWith("邀约已取消：下雨了"))
    }

    // Job 16: a complaint with its text, type and a photo from the picker (or the camera), uploaded and sent.
    @Test
    fun complain() {
        customer()
        val order = detail(meeting())
        val complain = launch(ComplainActivity::class.java, Intent().putExtra("orderId", order.id))
        complain.findViewById<View>(R.id.submit).performClick()
        toast("请输入投诉或者建议内容...")
        settle()
        // The first cell of the photo list opens a dialog for choosing the camera or the album.
        complain.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        // The camera permission is granted beforehand so that the camera choice starts capture
        // without a request prompt.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // The device's media provider, which gives the camera's output file a content URI.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply { putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1")) }
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        }.apply { attachInfo(app, ProviderInfo().apply { authority = MediaStore.AUTHORITY }) })
        // Choosing the camera starts ACTION_IMAGE_CAPTURE; no capture result is sent back, so it
        // adds no photo.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.camera).performClick()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started(complain)!!.action)
        complain.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.album).performClick()
        // Long and narrow: its short side is below 1024 already, so it is sent as it is, not enlarged.
        picked(complain, started(complain)!!, 1030, 900)
        // Two items after one picked photo: the photo is item 0, as the width check below reads
        // it.
        until { complain.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 2 }
        @Suppress("UNCHECKED_CAST")
        assertEquals(1030, (complain.findViewById<RecyclerView>(R.id.recyclerView).adapter as com.dorrirel.dynkotlins.ui.RecyclerAdapter<android.graphics.Bitmap?>).items!![0]!!.width)
        complain.findViewById<EditText>(R.id.content).setText("迟到了")
        complain.findViewById<View>(R.id.submit).performClick()
        toast("提交投诉与建议成功！")
        @Suppress("UNCHECKED_CAST")
        val sent = Backend.accounts.javaClass.getDeclaredField("complaints").apply { isAccessible = true }.get(Backend.accounts) as List<Map<String, Any?>>
        val last = sent.last()
        // The complaint record from the Backend is read through reflection on its private
        // `complaints` field; it must carry the order id, type "broker", the text and exactly one
        // photo.
        assertEquals(listOf(order.id, "broker", "迟到了", 1), listOf(last["orderId"], last["type"], last["content"], (last["photos"] as List<*>).size))
    }

    // Job 17: the invite code, one character a cell; none once the order is not waiting to meet.
    @Test
    fun inviteCode() {
        customer()
        val order = detail(paid())
        val code = launch(InviteCodeActivity::class.java, Intent().putExtra("orderId", order.id))
        // Six cells, one for each character of the code.
        until { code.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount == 6 }
        val expected = InviteApi.api.inviteCode(order.id).blockingFirst().result!!
        val cells = code.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for six laid-out children as well, since the adapter count alone does not bind the
        // rows.
        until { cells.childCount == 6 }
        assertEquals(expected, (0 until 6).joinToString("") { (cells.getChildAt(it).findViewById<TextView>(R.id.number)).text })
        val none = launch(InviteCodeActivity::class.java, Intent().putExtra("orderId", detail(accepted()).id))
        // An accepted but unpaid order has no code, so the screen closes itself after its toast.
        until { none.isFinishing }
        assertEquals("当前没有可用的邀约码", ShadowToast.getTextOfLatestToast())
    }

    // Job 18: the coupons, paged; the pay screen's coupon box chooses one, and the payment sends its id.
    @Test
    fun coupons() {
        val mobile = newMobile()
        customer(mobile)
        val list = launch(CouponListActivity::class.java)
        until { shows(list, "新用户注册礼券") }
        assertTrue(shows(list, "￥20.00") && shows(list, "未使用"))
        val me = Backend.accounts.all.first { it.mobile == mobile }
        // 20 more welcome coupons plus the registration coupon make 21, one past the first page of
        // 20; the Backend is changed under its own lock.
        synchronized(Backend) { repeat(20) { Backend.wallet.welcome(me) } }
        val rows = list.findViewById<RecyclerView>(R.id.recycleView)
        list.findViewById<com.dylan.dyn3rdparts.swipetoloadlayout.SwipeToLoadLayout>(R.id.pullable).isRefreshing = true
        until { rows.adapter!!.itemCount == 20 }
        // Makes the next page load fail once and retries it, after which the 21st coupon must
        // appear.
        loadMoreAfterFailure(list, "api/broker/customer/coupon")
        until { rows.adapter!!.itemCount == 21 }
        // Another coupon, listed first: not the one that the backend takes when none is sent.
        synchronized(Backend) { Backend.wallet.welcome(me) }
        val id = accepted()
        val pay = launch(PayActivity::class.java, Intent().putExtra("requestId", id))
        until { shows(pay, "130.00") }
        pay.findViewById<View>(R.id.coupon).performClick()
        val open = started(pay)!!
        val choice = launch(ChoiceCouponActivity::class.java, open)
        until { shows(choice, "新用户注册礼券") }
        // Confirming with nothing chosen is refused with a toast.
        choice.findViewById<View>(R.id.titlebar_right).performClick()
        toast("请选择优惠券")
        // The first matching row in depth-first order is the newest coupon, the same one that
        // `coupons()` lists first below.
        click(choice.window.decorView, "新用户注册礼券")
        choice.findViewById<View>(R.id.titlebar_right).performClick()
        val chosen = LesseeApi.api.coupons().blockingFirst().result!![0].id
        // Hands the chooser's result intent back to the pay screen as the answer to the intent
        // that opened the chooser.
        org.robolectric.Shadows.shadowOf(pay).receiveResult(open, Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(choice).resultIntent)
        pay.findViewById<RadioButton>(R.id.alipay).performClick()
        alipayPaid(pay)
        // The paid order must carry the chosen coupon's id, which differs from the coupon that the
        // backend takes when none is sent.
        assertEquals(chosen, Backend.orders.byId(me, detail(id).id).couponId)
    }
}
