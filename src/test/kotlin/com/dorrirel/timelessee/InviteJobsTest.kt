/*
 * Exercises the leaser detail screen and both ways to order, a direct invite to one leaser and a
 * published request that leasers apply to, through payment, cancellation, re-publishing and the
 * expiry countdown. Orders are made either through the form screens or straight through InviteApi,
 * and leasers accept through the backend's broker endpoint with their own token over a plain
 * OkHttp client, outside the app. Status is checked through LesseeApi's order detail. Waiting
 * screens poll the backend, so tests run the main looper with until, and countdown swaps
 * Backend.clock and restores it in finally so later tests see the real time.
 */
package com.dorrirel.timelessee

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.amap.api.location.AMapLocation
import com.dorrirel.core.api.InviteApi
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.enums.OrderStatus
import com.dorrirel.timelessee.invite.InviteActivity
import com.dorrirel.timelessee.invite.InviteWaitingActivity
import com.dorrirel.timelessee.invite.PayActivity
import com.dorrirel.timelessee.invite.RequestActivity
import com.dorrirel.timelessee.invite.RequestWaitingActivity
import com.dorrirel.timelessee.leaser.DetailActivity
import com.dorrirel.timelessee.order.OrderDetailActivity
import kotlinx.android.synthetic.main.activity_leaser_detail.*
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import stubs.backend.Orders
import java.time.Duration
import java.util.Calendar

class InviteJobsTest : AppTest() {
    /**
     * The same fixed location as in the home tests; leaser 1's detail then shows a distance of
     * 0.0KM.
     */
    private fun here() {
        app.location = AMapLocation("test").apply { latitude = 30.2741; longitude = 120.1551 }
    }

    /**
     * Unlike launch, this keeps the ActivityController so a test can pause and resume the screen
     * later; the intent is copied, leaving the caller's untouched.
     */
    private fun <T : Activity> controller(cls: Class<T>, intent: Intent): ActivityController<T> =
            Robolectric.buildActivity(cls, Intent(intent).setClass(app, cls)).setup()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits until the position is bound, since rows appear only after layout.
     */
    private fun RecyclerView.row(position: Int): View {
        until { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Makes an order through the app's API and returns its request id; the tests pass a leaserId
     * for a direct invite, which opens on InviteWaitingActivity, and none for a published request,
     * which opens on RequestWaitingActivity.
     */
    private fun order(leaserId: Long? = null) = InviteApi.api.request(leaserId, 1, 2, 300f, null, "2030-01-01 10:00", null, null,
            120.15, 30.27, "西湖", null).blockingFirst()

    /**
     * The order's status, read back by request id.
     */
    private fun status(requestId: Long) = LesseeApi.api.orderDetail(null, null, requestId).blockingFirst().status

    /**
     * Accepts as the leaser: the broker endpoint takes the request id and the token Backend issues
     * for that leaser, and success is checked by "code":0 in the body; use closes the response.
     */
    private fun accept(requestId: Long, leaserId: Long) {
        val request = Request.Builder().url("${Backend.baseUrl}api/broker/response/receive?requestId=$requestId")
                .header("token", Backend.leaserToken(leaserId)).build()
        OkHttpClient().newCall(request).execute().use { assertTrue(it.body()!!.string().contains("\"code\":0")) }
    }

    private fun Activity.pick(id: Int, index: Int) {
        // The options come over the network, so the field is clicked again until the latest
        // AlertDialog's list has more than index entries; the item is then clicked on that latest
        // dialog.
        until { findViewById<View>(id).performClick(); ((ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter?.count ?: 0) > index }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(null, index, 0)
    }

    /**
     * Fills the fields both forms share: the first activity, the second hours option, tomorrow at
     * 14:30, and an address returned from the place screen the form starts.
     */
    private fun fill(form: RequestActivity) {
        form.pick(R.id.activityName, 0)
        form.pick(R.id.hours, 1)
        form.findViewById<View>(R.id.time).performClick()
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)); onClick(this, DialogInterface.BUTTON_POSITIVE)
        }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(14, 30); onClick(this, DialogInterface.BUTTON_POSITIVE) }
        form.findViewById<View>(R.id.address).performClick()
        // The address comes back as the result of the screen the form just started, with the title
        // and coordinates the form shows.
        shadowOf(form).receiveResult(started(form)!!, Activity.RESULT_OK,
                Intent().putExtra("title", "西湖").putExtra("latitude", 30.259).putExtra("longitude", 120.13))
        assertEquals("西湖", form.text(R.id.address))
    }

    /**
     * Runs open to bring up a confirmation dialog, then presses its ok button.
     */
    private fun confirm(activity: Activity, open: () -> Unit) {
        open()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()
    }

    // Job 11: the leaser's profile, album, score, distance, activities; follow and unfollow; chat; the invite form.
    @Test
    fun leaserDetail() {
        customer(); here()
        // The detail answers before the pages exist (they are made at the first layout).
        val screen = Robolectric.buildActivity(DetailActivity::class.java, Intent(app, DetailActivity::class.java).putExtra("leaserId", 1L)).create()
        val detail = screen.get()
        until { detail.nickname.text.toString() == "小雨" }
        // Finishes the lifecycle only after the detail has arrived, so the pages are built from
        // loaded data.
        screen.start().postCreate(null).resume().visible()
        // On the default screen the header collapses, and the tabs, pages and buttons show.
        detail.appBar.setExpanded(false, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        listOf(detail.detailMode, detail.detailPager, detail.chat, detail.invite).forEach { assertTrue(it.getGlobalVisibleRect(Rect())) }
        // The expected score is computed from the backend's own data for leaser 1 and formatted
        // with one decimal.
        assertEquals("%.1f分".format(Backend.leasers.score(Backend.leasers.byId(1))), detail.star.text.toString())
        assertEquals("0.0KM", detail.distance.text.toString())
        assertEquals("¥：150/小时", detail.activities.row(0).findViewById<TextView>(R.id.price).text.toString())
        assertEquals(2, detail.activities.adapter.itemCount)
        // Page 0 holds the profile with the city, page 1 the album, which loads on its own and is
        // waited for.
        val pages = detail.supportFragmentManager.fragments
        assertEquals("浙江省杭州市西湖区", pages[0].view!!.findViewById<TextView>(R.id.city).text.toString())
        val album = pages[1].view!!.findViewById<RecyclerView>(R.id.recycleView)
        until { album.adapter.itemCount == 2 }
        assertEquals("0", detail.favor.text.toString())
        // Following raises the count to 1 and records leaser 1 in some account's favourites; a
        // second click unfollows, back to 0.
        detail.favor.performClick()
        until { detail.favor.text.toString() == "1" }
        assertTrue(Backend.accounts.all.any { 1L in it.favourites })
        detail.favor.performClick()
        until { detail.favor.text.toString() == "0" }
        detail.chat.performClick()
        // Chat starts an IM conversation whose targetId is built from leaser 1.
        assertEquals("b_1", started(detail)!!.data!!.getQueryParameter("targetId"))
        detail.invite.performClick()
        assertEquals(1L, started(detail)!!.getLongExtra("leaserId", 0))
        detail.detailPager.currentItem = 1
        // The first album item is created and bound by hand instead of waiting for the pager to
        // lay it out; clicking it starts a gallery screen.
        album.adapter.run { createViewHolder(album, 0).also { bindViewHolder(it, 0) } }.itemView.performClick()
        assertTrue(started(detail)!!.component!!.className.contains("Gallery"))
    }

    // Job 12: the invite form sent; the waiting screen polls until the leaser accepts, then the order opens to pay.
    @Test
    fun directInvite() {
        customer(); here()
        val form = launch(InviteActivity::class.java, Intent().putExtra("leaserId", 1L))
        fill(form)
        // Before submitting, the form shows the fee for the chosen activity and hours, here ¥300.
        assertEquals("¥300", form.text(R.id.fee))
        form.findViewById<View>(R.id.submit).performClick()
        // Submitting finishes the form and starts the waiting screen with the new requestId; the
        // order starts as matching.
        until { form.isFinishing }
        val next = started(form)!!
        val requestId = next.getLongExtra("requestId", 0)
        assertEquals(OrderStatus.matching, status(requestId))
        // The controller is kept so the screen can be paused and resumed after the accept.
        val waiting = controller(InviteWaitingActivity::class.java, next)
        until { waiting.get().findViewById<View>(R.id.chat).visibility == View.VISIBLE }
        // The countdown text starts with "14:", i.e. fewer than 15 minutes are left.
        until { waiting.get().text(R.id.payExpire).startsWith("14:") }
        accept(requestId, 1)
        // Pausing and resuming runs the screen's resume path again; after it the screen sees the
        // accepted order and closes.
        waiting.pause().resume()
        until { waiting.get().isFinishing }
        val order = started(waiting.get())!!
        assertEquals(OrderDetailActivity::class.java.name, order.component!!.className)
        // The order detail screen opens for the same request, to pay.
        assertEquals(requestId, order.getLongExtra("requestId", 0))
    }

    // Job 12: chat from the waiting screen, and cancel after the confirmation.
    @Test
    fun inviteChatAndCancel() {
        customer(); here()
        // A direct invite to leaser 1, made through the API rather than the form.
        val requestId = order(1)
        val waiting = launch(InviteWaitingActivity::class.java, Intent().putExtra("requestId", requestId))
        until { waiting.findViewById<View>(R.id.chat).visibility == View.VISIBLE }
        waiting.findViewById<View>(R.id.chat).performClick()
        assertEquals("b_1", started(waiting)!!.data!!.getQueryParameter("targetId"))
        // The title bar's right button asks for confirmation, and only ok cancels the order.
        confirm(waiting) { waiting.findViewById<View>(R.id.titlebar_right).performClick() }
        until { waiting.isFinishing }
        assertEquals(OrderStatus.cancel, status(requestId))
    }

    // Job 13: a request published; leasers apply and are listed; one chosen and confirmed, then pay.
    @Test
    fun publishRequest() {
        customer(); here()
        val form = launch(RequestActivity::class.java)
        fill(form)
        // The published request asks for a female leaser; the waiting screen shows it as "性别：女".
        form.findViewById<View>(R.id.female).performClick()
        form.findViewById<View>(R.id.submit).performClick()
        until { form.isFinishing }
        val next = started(form)!!
        val requestId = next.getLongExtra("requestId", 0)
        val waiting = launch(RequestWaitingActivity::class.java, next)
        until { waiting.text(R.id.address) == "地址：西湖" }
        assertEquals("性别：女", waiting.text(R.id.gender))
        accept(requestId, 1)
        // Leasers 1 and 5 both apply, and the waiting screen lists them in that order.
        accept(requestId, 5)
        val leasers = waiting.findViewById<RecyclerView>(R.id.leaser)
        until { leasers.adapter.itemCount == 2 }
        assertEquals(View.VISIBLE, waiting.findViewById<View>(R.id.leaserPanel).visibility)
        assertEquals("Mia", leasers.row(1).findViewById<TextView>(R.id.name).text.toString())
        // Choosing row 1, Mia, and then the pay panel fixes leaser 5 as the broker, leaves the
        // order waiting for payment and starts PayActivity.
        leasers.row(1).performClick()
        waiting.findViewById<View>(R.id.payPanel).performClick()
        until { waiting.isFinishing }
        assertEquals(PayActivity::class.java.name, started(waiting)!!.component!!.className)
        val order = LesseeApi.api.orderDetail(null, null, requestId).blockingFirst()
        assertEquals(OrderStatus.waitpay, order.status)
        assertEquals(5L, order.brokerId)
    }

    // Job 13: re-publish, re-match afresh and cancel from the waiting screen.
    @Test
    fun republishRematchCancel() {
        customer(); here()
        val first = order()
        val waiting = launch(RequestWaitingActivity::class.java, Intent().putExtra("requestId", first))
        until { waiting.text(R.id.address) == "地址：西湖" }
        // Re-publishing after confirmation cancels the first request and opens the request form
        // again.
        confirm(waiting) { waiting.findViewById<View>(R.id.resend).performClick() }
        until { waiting.isFinishing }
        assertEquals(RequestActivity::class.java.name, started(waiting)!!.component!!.className)
        assertEquals(OrderStatus.cancel, status(first))

        val second = order()
        accept(second, 1)
        val again = launch(RequestWaitingActivity::class.java, Intent().putExtra("requestId", second))
        val leasers = again.findViewById<RecyclerView>(R.id.leaser)
        until { leasers.adapter.itemCount == 1 }
        leasers.row(0).performClick()
        // Re-matching afresh cancels the second request and makes a new one, so the applicants'
        // list empties.
        confirm(again) { again.findViewById<View>(R.id.afresh).performClick() }
        until { leasers.adapter.itemCount == 0 }
        // The choice went with the cancelled request: the pay panel confirms nothing.
        val shown = ShadowDialog.getLatestDialog()
        again.findViewById<View>(R.id.payPanel).performClick()
        assertTrue(ShadowDialog.getLatestDialog() === shown)
        // The first entry on page 0 of the order list is taken as the new request, which must
        // differ from the cancelled one.
        val afresh = LesseeApi.api.orderList(null, null, 0).blockingFirst().result!!.first().requestId!!
        assertTrue(afresh != second)
        confirm(again) { again.findViewById<View>(R.id.titlebar_right).performClick() }
        until { again.isFinishing }
        assertEquals(OrderStatus.cancel, status(afresh))
    }

    // Rule: the waiting screens count down to the order's end time, red in the last minute; at zero they close.
    @Test
    fun countdown() {
        customer(); here()
        try {
            // With the backend clock set EXPIRY minus 50 s back, a new order's end time lies about
            // 50 s ahead, assuming it ends EXPIRY after it is made, so the countdown soon reads
            // "00:4" and is red.
            Backend.clock = { System.currentTimeMillis() - Orders.EXPIRY + 50_000 }
            val soon = launch(InviteWaitingActivity::class.java, Intent().putExtra("requestId", order(1)))
            val expire = soon.findViewById<TextView>(R.id.payExpire)
            until { expire.text.startsWith("00:4") }
            assertEquals(0xFFFF0000.toInt(), expire.currentTextColor)
            // Now the order ends 2 s before it is made, so the screen closes at once with a
            // timeout toast.
            Backend.clock = { System.currentTimeMillis() - Orders.EXPIRY - 2_000 }
            val late = launch(InviteWaitingActivity::class.java, Intent().putExtra("requestId", order(1)))
            until { late.isFinishing }
            assertEquals("邀请因超时取消！", ShadowToast.getTextOfLatestToast())
            val request = order()
            // Clears the earlier toast so only the published request's own timeout can satisfy the
            // assertion.
            ShadowToast.reset()
            val published = launch(RequestWaitingActivity::class.java, Intent().putExtra("requestId", request))
            until { published.isFinishing }
            assertEquals("邀请因超时取消！", ShadowToast.getTextOfLatestToast())
        } finally {
            // Restores the real clock even when an assertion fails, since Backend lives for the
            // whole run.
            Backend.clock = System::currentTimeMillis
        }
    }
}
