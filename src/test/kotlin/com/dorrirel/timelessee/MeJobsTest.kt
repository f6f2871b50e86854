/*
 * Drives the customer's own screens through Robolectric against Backend, then checks a few rules
 * for toasts and for formatting. Each test logs in with customer(), launches a screen, clicks its
 * views and waits with until. It then checks both what the screen shows and the account record
 * that me() reads from Backend. Intents that a screen starts are not run: the test relaunches the
 * target with launch(Class, intent) and, where a result matters, hands it back with receiveResult.
 * timeAndDurationRules calls static formatters directly, with no screen.
 */
package com.dorrirel.timelessee

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.enums.PayType
import com.dorrirel.core.enums.Gender
import com.dorrirel.core.model.OrderDetail
import com.dorrirel.core.ui.ProtocolActivity
import com.dorrirel.timelessee.home.AboutActivity
import com.dorrirel.timelessee.home.BrokerActivity
import com.dorrirel.timelessee.invite.PayActivity
import com.dorrirel.timelessee.leaser.DetailActivity
import com.dorrirel.timelessee.order.ComplainActivity
import com.dorrirel.timelessee.order.OrderListActivity
import com.dorrirel.timelessee.self.AlbumActivity
import com.dorrirel.timelessee.self.AlipayActivity
import com.dorrirel.timelessee.self.FavoriteActivity
import com.dorrirel.timelessee.self.ModifyActivity
import com.dorrirel.timelessee.self.NicknameActivity
import com.dorrirel.timelessee.self.RechargeActivity
import com.dorrirel.timelessee.self.SecurityActivity
import com.dorrirel.timelessee.self.SettingActivity
import com.dorrirel.timelessee.self.ShareActivity
import com.dorrirel.timelessee.self.WalletActivity
import com.dorrirel.timelessee.self.WalletDetailActivity
import com.dorrirel.timelessee.self.WithdrawActivity
import com.dylan.dyn3rdparts.pickerview.PickerView
import com.dylan.dyn3rdparts.swipetoloadlayout.SwipeToLoadLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.io.File
import java.util.Date

/** Jobs 19-24: edit profile, album, wallet, favourites, share, settings; the rules of time, duration, pay and withdraw. */
class MeJobsTest : OrderSteps() {

    /**
     * Looks up the Backend account whose token matches app.userToken; first throws if none
     * matches, so this only works after customer() has logged in.
     */
    fun me() = Backend.accounts.all.first { it.token == app.userToken }

    /**
     * Gives null when there is no intent or no component, so an assertEquals against a class name
     * fails rather than throwing.
     */
    fun name(intent: Intent?) = intent?.component?.className

    // Job 19: the avatar from the picker uploaded, nickname, gender and stature saved and shown.
    @Test
    fun editProfile() {
        customer()
        val modify = launch(ModifyActivity::class.java)
        // Waits for the screen's profile to load, so the edits below start from a filled-in user.
        until { modify.userInfo != null }
        modify.findViewById<View>(R.id.avatar).performClick()
        dialog(R.id.album).performClick()
        // The intent started by the album choice is passed to picked together with the screen that
        // started it.
        picked(modify, started(modify)!!)
        until { me().avatar != null }
        // The JPEG that the profile screen uploads, stored as it was sent.
        assertTrue(me().avatar!!.startsWith(Backend.baseUrl) && me().avatar!!.endsWith(".jpg"))
        modify.findViewById<View>(R.id.nicknameLine).performClick()
        val ask = started(modify)!!
        val nick = launch(NicknameActivity::class.java, ask)
        // The surrounding spaces are deliberate: the assertion below expects the trimmed "新名字", so
        // this checks that the nickname is trimmed before it is saved.
        nick.findViewById<EditText>(R.id.nickname).setText(" 新名字 ")
        nick.findViewById<View>(R.id.titlebar_right).performClick()
        until { nick.isFinishing }
        // The result code and intent that the nickname screen set on finishing are handed back to
        // the profile screen by hand.
        shadowOf(modify).receiveResult(ask, shadowOf(nick).resultCode, shadowOf(nick).resultIntent)
        assertEquals("新名字", modify.findViewById<TextView>(R.id.nickname).text.toString())
        modify.findViewById<View>(R.id.gender).performClick()
        (dialog(R.id.picker) as PickerView).setCurrentItem(1)
        // Picker item 1 is expected to be female, as the wait below checks against
        // Gender.female.desc.
        dialog(R.id.ok).performClick()
        until { modify.findViewById<TextView>(R.id.gender).text == Gender.female.desc }
        modify.findViewById<View>(R.id.stature).performClick()
        (dialog(R.id.picker) as PickerView).setCurrentItem(25)
        // Picker item 25 is expected to read 170CM.
        dialog(R.id.ok).performClick()
        until { modify.findViewById<TextView>(R.id.stature).text == "170CM" }
        // Backend stores gender as the string "female" and stature as the Int 170, so the list
        // compares mixed types.
        assertEquals(listOf("新名字", "female", 170), listOf(me().nickname, me().gender, me().stature))
    }

    // Job 20: photos added from the picker are uploaded and listed; a long press deletes one.
    @Test
    fun album() {
        customer()
        val album = launch(AlbumActivity::class.java)
        album.findViewById<View>(R.id.titlebar_right).performClick()
        dialog(R.id.album).performClick()
        picked(album, started(album)!!)
        until { album.allPhotos.size == 1 }
        assertEquals(1, me().photos.size)
        // Lets pending work finish so the list has laid out its first row before it is
        // long-pressed.
        settle()
        album.findViewById<RecyclerView>(R.id.recycleView).getChildAt(0).performLongClick()
        dialog(R.id.delete).performClick()
        until { album.allPhotos.isEmpty() }
        assertTrue(me().photos.isEmpty())
        // Puts 21 photos straight into the account's list while holding the Backend lock, one more
        // than the first page holds.
        synchronized(Backend) { repeat(21) { me().photos.add(mapOf("id" to Backend.nextId(), "path" to Backend.seedUrl("336699"))) } }
        album.findViewById<SwipeToLoadLayout>(R.id.pullable).isRefreshing = true
        // A refresh loads the first page: 20 of the 21 photos.
        until { album.allPhotos.size == 20 }
        loadMoreAfterFailure(album, "api/broker/customer/photo")
        // The 21st photo arrives only through load-more, after the failure that
        // loadMoreAfterFailure is given the photo path for.
        until { album.allPhotos.size == 21 }
    }

    // Job 21: recharge through Alipay, the balance and its lines, withdraw to a bound Alipay account.
    @Test
    fun wallet() {
        // A fresh mobile gives a new account, so the balance starts at 0.00.
        val mobile = newMobile()
        customer(mobile)
        // The safe password is needed for the withdraw at the end, which enters 123456.
        setSafePassword(mobile)
        val wallet = launch(WalletActivity::class.java)
        until { shows(wallet, "0.00") }
        assertTrue(shows(wallet, "20.00"))
        wallet.findViewById<View>(R.id.recharge).performClick()
        val recharge = launch(RechargeActivity::class.java, started(wallet)!!)
        recharge.findViewById<EditText>(R.id.amount).setText("0")
        recharge.findViewById<View>(R.id.submit).performClick()
        // An amount of 0 is refused with the minimum-recharge toast before any payment starts.
        toast("最小充值金额为1元")
        recharge.findViewById<EditText>(R.id.amount).setText("300")
        click(recharge.window.decorView, "支付宝")
        // 9000 is the status the Alipay SDK reports for a successful payment; the finally block
        // clears it so other tests get no scripted answer.
        PayTask.setTestResult("9000")
        try {
            // Counts the pending trades before submitting, so the loop below waits, for at most
            // 500 × 20 ms = 10 s, until the new trade appears.
            val trades = Backend.pendingTrades.size
            recharge.findViewById<View>(R.id.submit).performClick()
            // The provider settles the trade before its SDK answers the app.
            repeat(500) { if (Backend.pendingTrades.size == trades) Thread.sleep(20) }
            Backend.paid(Backend.pendingTrades.last())
            until { recharge.isFinishing }
        } finally {
            PayTask.setTestResult(null)
        }
        // The wallet screen is still alive and must refresh to 300.00 after the recharge screen
        // finishes.
        until { shows(wallet, "300.00") }
        // Twenty 1.00 WeChat recharges made through the API, each settled at once: the balance
        // becomes 300 + 20 = 320.
        repeat(20) { CommonApi.api.recharge(1.0, PayType.wxpay).blockingFirst(); Backend.paid(Backend.pendingTrades.last()) }
        wallet.findViewById<View>(R.id.titlebar_right).performClick()
        val detail = launch(WalletDetailActivity::class.java, started(wallet)!!)
        val lines = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // The first page holds 20 lines, all 1.00 recharges; the older 300.00 Alipay line is the
        // 21st.
        until { lines.adapter!!.itemCount == 20 }
        assertTrue(shows(detail, "微信充值") && shows(detail, "+1.00"))
        loadMoreAfterFailure(detail, "api/broker/customer/wallet/detail")
        until { lines.adapter!!.itemCount == 21 }
        // The 21st row is scrolled into view so its texts can be found among the shown views.
        lines.scrollToPosition(20)
        until { shows(detail, "+300.00") && shows(detail, "支付宝充值") }
        wallet.findViewById<View>(R.id.withdraw).performClick()
        val withdraw = launch(WithdrawActivity::class.java, started(wallet)!!)
        // The withdraw screen shows the whole 320.00 and, with no Alipay account bound yet, the
        // prompt to bind one.
        until { shows(withdraw, "320.00") && shows(withdraw, "尚未绑定支付宝账号，点击绑定！") }
        withdraw.findViewById<View>(R.id.aliAccount).performClick()
        val bind = started(withdraw)!!
        val alipay = launch(AlipayActivity::class.java, bind)
        alipay.findViewById<EditText>(R.id.account).setText("me@alipay.test")
        alipay.findViewById<View>(R.id.titlebar_right).performClick()
        toast("绑定支付宝账号成功！")
        shadowOf(withdraw).receiveResult(bind, shadowOf(alipay).resultCode, shadowOf(alipay).resultIntent)
        assertTrue(shows(withdraw, "me@alipay.test"))
        withdraw.findViewById<EditText>(R.id.amount).setText("100")
        withdraw.findViewById<View>(R.id.submit).performClick()
        // The password dialog is recognised by its retrieve view.
        until { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.retrieve) != null }
        (dialog(R.id.password) as EditText).setText("123456")
        // Typing six digits submits on its own, with no OK click.
        toast("申请提现成功！")
        // 320 − 100 = 220 left after the withdraw.
        assertEquals(220.0, LesseeApi.api.wallet().blockingFirst().balance, 0.001)
        until { shows(wallet, "220.00") }
    }

    // Rules of withdraw and wallet pay: the minimum, no WeChat, a wrong password, more than the balance, a short password.
    @Test
    fun withdrawAndPayRules() {
        val mobile = newMobile()
        customer(mobile)
        setSafePassword(mobile)
        LesseeApi.api.update(aliAccount = "me@alipay.test").blockingFirst()
        // Launched with a balance of 0.0 in its intent, on an account that has not recharged.
        val withdraw = launch(WithdrawActivity::class.java, Intent().putExtra("balance", 0.0))
        until { shows(withdraw, "me@alipay.test") }
        // With a null password, submit stops after the click, for the rules that are checked
        // before the password dialog appears.
        fun submit(amount: String, password: String?) {
            withdraw.findViewById<EditText>(R.id.amount).setText(amount)
            withdraw.findViewById<View>(R.id.submit).performClick()
            if (password == null) return
            until { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.retrieve)?.isShown == true }
            (dialog(R.id.password) as EditText).setText(password)
        }
        // 99.5 is under the 100 minimum and is refused without asking for the password.
        submit("99.5", null)
        toast("最小提现金额为100元")
        submit("100", "000000")
        toast("安全密码错误")
        // The right password passes, but a balance of 0 cannot cover 100.
        submit("100", "123456")
        toast("余额不足")
        withdraw.findViewById<View>(R.id.wxpay).performClick()
        // Choosing WeChat is refused before the password step.
        submit("100", null)
        toast("暂不支持微信提现！")
        // accepted() gives a request id whose order is paid from the wallet, here 130.00.
        val pay = launch(PayActivity::class.java, Intent().putExtra("requestId", accepted()))
        until { shows(pay, "钱包支付130.00元") }
        pay.findViewById<View>(R.id.submit).performClick()
        until { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.retrieve)?.isShown == true }
        (dialog(R.id.password) as TextView).text = "12345"
        // Five characters followed by OK give the six-digit toast instead of a pay attempt.
        dialog(R.id.ok).performClick()
        toast("请输入6位安全密码")
        (dialog(R.id.password) as EditText).setText("123456")
        // Six digits submit, and a balance of 0 is less than 130.
        toast("余额不足")
    }

    // Job 22: followed leasers listed; a row opens the leaser's detail.
    @Test
    fun favourites() {
        customer()
        // Follows leaser 2, who then appears in the list as 阿杰.
        LesseeApi.api.focus(2, true).blockingFirst()
        val favourites = launch(FavoriteActivity::class.java)
        until { shows(favourites, "阿杰") }
        click(favourites.window.decorView, "阿杰")
        val next = started(favourites)!!
        assertEquals(DetailActivity::class.java.name, name(next))
        // The row passes the leaser's id as the long extra leaserId.
        assertEquals(2L, next.getLongExtra("leaserId", 0))
    }

    // Job 23: the award link's QR code with the avatar logo; sharing without the app installed.
    @Test
    fun share() {
        customer()
        val share = launch(ShareActivity::class.java)
        // Waits until the QR code has been drawn into the image.
        until { share.findViewById<ImageView>(R.id.qrImage).drawable != null }
        share.findViewById<View>(R.id.wechat).performClick()
        assertEquals("您还没有安装客户端呢~", ShadowToast.getTextOfLatestToast())
        // Clears the toast, so the next assertion reads the toast from the QQ click and not the
        // one left from WeChat.
        ShadowToast.reset()
        share.findViewById<View>(R.id.qq).performClick()
        assertEquals("您还没有安装客户端呢~", ShadowToast.getTextOfLatestToast())
    }

    // Job 24: cache size and clearing, about and its agreement, security, help; become a broker.
    @Test
    fun settings() {
        val cache = File(app.cacheDir, "picasso-cache").apply { mkdirs() }
        // Writes 600 × 1024 = 614,400 bytes into the picture cache before the settings screen
        // measures it.
        File(cache, "a").writeBytes(ByteArray(600 * 1024))
        val settings = launch(SettingActivity::class.java)
        until { shows(settings, "0.61MB") }
        settings.findViewById<View>(R.id.swipe).performClick()
        // Clearing removes the cache directory itself and leaves the size text empty.
        until { !cache.exists() && settings.findViewById<TextView>(R.id.cacheSize).text.isEmpty() }
        settings.findViewById<View>(R.id.security).performClick()
        assertEquals(SecurityActivity::class.java.name, name(started(settings)))
        settings.findViewById<View>(R.id.help).performClick()
        assertEquals(ComplainActivity::class.java.name, name(started(settings)))
        settings.findViewById<View>(R.id.about).performClick()
        val about = launch(AboutActivity::class.java, started(settings)!!)
        assertEquals("v1.0", about.findViewById<TextView>(R.id.version).text.toString())
        about.findViewById<View>(R.id.protocol).performClick()
        val protocol = launch(ProtocolActivity::class.java, started(about)!!)
        assertTrue(protocol.findViewById<TextView>(R.id.content).text.startsWith("用户协议"))
        val broker = launch(BrokerActivity::class.java)
        broker.findViewById<View>(R.id.download).performClick()
        // The download button opens an ACTION_VIEW intent, not another screen of the app.
        assertEquals(Intent.ACTION_VIEW, started(broker)!!.action)
    }

    // Rules: how long ago a time was, and the whole hours of an order with a minute's slack.
    @Test
    fun timeAndDurationRules() {
        val now = System.currentTimeMillis()
        // Formats the time ms milliseconds before now; a negative ms means a time in the future.
        fun ago(ms: Long) = OrderListActivity.formatTime(Date(now - ms))
        // null gives ""; 5 s and even one minute ahead give 刚刚; 30.5 s gives 30秒前 and 300.5 s
        // gives 5分钟前, so the parts are floored.
        assertEquals(listOf("", "刚刚", "刚刚", "30秒前", "5分钟前"),
                listOf(OrderListActivity.formatTime(null), ago(5_000), ago(-60_000), ago(30_500), ago(300_500)))
        // Epoch millis modulo one day counts from UTC midnight, so dayStart is today's midnight in
        // UTC.
        val dayStart = now - now % 86_400_000
        // ago(now − dayStart + 7,200,000) is Date(dayStart − 7,200,000), two hours before that
        // midnight, and it is shown as a full date in the default zone.
        assertEquals(java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(dayStart - 7_200_000)), ago(now - dayStart + 7_200_000))
        // Checked only more than 3,700,000 ms after midnight; for example, 18,000,000 ms after it,
        // one second past midnight gives 17,999,000 / 3,600,000 = 4, so 4小时前.
        if (now - dayStart > 3_700_000) assertEquals("${(now - dayStart - 1000) / 3_600_000}小时前", ago(now - dayStart - 1000))
        val start = Date(0)
        fun hours(minutes: Long) = OrderListActivity.formatDuration(OrderDetail(activityTime = start, activityEndtime = Date(minutes * 60_000)))
        // An order from epoch 0 lasting the given minutes: 119 is one minute short of 2 h and
        // counts as 2, 118 gives 1, 58 gives 0 and 180 gives 3.
        assertEquals(listOf(2, 1, 0, 3), listOf(hours(119), hours(118), hours(58), hours(180)))
    }
}
