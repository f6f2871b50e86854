/*
 * Drives the messaging screens against Backend: the conversation list, a chat, notifications, chat
 * search, system messages and push. The leasers' side is played over plain HTTP. call() sends a
 * GET, or a POST when a body is given, and parses the JSON answer. leaserSays and leaserHeard send
 * and poll IM text messages with a leaser's IM token. The view helpers walk the whole view tree,
 * so tests find shown texts and coloured spans without knowing view ids. Results arrive
 * asynchronously, so each check waits with until.
 */
package com.dorrirel.timelessee

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.api.InviteApi
import com.dorrirel.core.im.ImSearchActivity
import com.dorrirel.core.im.ImSearchMessageActivity
import com.dorrirel.core.im.ImSearchMoreActivity
import com.dorrirel.core.im.ImUserInfos
import com.dorrirel.core.model.SystemMessage
import com.dorrirel.core.ui.SystemMessageActivity
import com.dorrirel.timelessee.im.ConversationActivity
import com.dorrirel.timelessee.im.MessagesActivity
import com.dorrirel.timelessee.invite.InviteWaitingActivity
import com.dorrirel.timelessee.invite.RequestWaitingActivity
import com.dorrirel.timelessee.order.OrderDetailActivity
import com.dylan.common.rx.RxBus2
import com.dylan.dyn3rdparts.swipetoloadlayout.SwipeToLoadLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.functions.Consumer
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation.ConversationType.PRIVATE
import io.rong.imlib.model.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

class MessageJobsTest : AppTest() {
    /** A call to the backend stand-in with [token] (a leaser's side); the answer's envelope. */
    private fun call(path: String, token: String? = null, body: JsonObject? = null): JsonObject {
        // Opens a new connection on each call, and sets the token header only when a token is
        // given.
        val c = URL(Backend.baseUrl + path).openConnection() as HttpURLConnection
        token?.let { c.setRequestProperty("token", it) }
        // A body turns the request into a POST; toByteArray encodes the JSON as UTF-8, which keeps
        // the Chinese text intact.
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // HttpURLConnection throws on reading an error status, so only successful answers reach
        // the parser.
        return c.inputStream.use { JsonParser().parse(it.reader()).asJsonObject }
    }

    /**
     * Posts a text message of type RC:TxtMsg, with its text nested under content, to the
     * customer's IM id; the answer's code is -2 while the customer has blacklisted the leaser.
     */
    private fun leaserSays(leaser: Long, to: String, text: String) = call("im/send?token=${Backend.leaserImToken(leaser)}", body = JsonObject().apply {
        addProperty("targetId", to)
        addProperty("objectName", "RC:TxtMsg")
        add("content", JsonObject().apply { addProperty("content", text) })
    })

    /**
     * Polls the leaser's inbox, keeps only the messages from the given sender and returns their
     * texts in the order received.
     */
    private fun leaserHeard(leaser: Long, from: String) = call("im/poll?token=${Backend.leaserImToken(leaser)}").getAsJsonArray("result")
            .map { it.asJsonObject }.filter { it["senderUserId"].asString == from }.map { it["content"].asJsonObject["content"].asString }

    private fun history(target: String) = RongIMClient.getInstance().getHistoryMessages(PRIVATE, target)

    private fun chatIntent(target: String, title: String) =
            Intent(Intent.ACTION_VIEW, Uri.parse("rong://${app.packageName}/conversation/private?targetId=$target&title=$title"))

    /**
     * A pre-order list of the view and all its descendants.
     */
    private fun views(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Buttons and EditTexts are TextViews too, so their texts are included, though only for views
     * that are shown.
     */
    private fun texts(view: View) = views(view).filter { it is TextView && it.isShown }.map { (it as TextView).text }

    /**
     * Throws NoSuchElementException if no shown TextView has exactly that text.
     */
    private fun text(view: View, text: String) = views(view).first { it is TextView && it.isShown && it.text.toString() == text } as TextView

    /**
     * True only when a foreground-colour span covers exactly part; a span that is wider or
     * narrower does not count.
     */
    private fun highlighted(text: CharSequence, part: String) = text is Spanned && text.getSpans(0, text.length, ForegroundColorSpan::class.java)
            .any { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() == part }

    /** Job 25: a leaser's message is listed in the conversations, the chat opens from it and the customer's answer reaches the leaser. */
    @Test
    fun chat() {
        val me = customer().id
        leaserSays(1, me, "你好，我是小雨")
        val list = launch(MessagesActivity::class.java)
        // Waits until the list shows both the sender's name 小雨 and the message from leaser 1.
        until { texts(list.window.decorView).map { it.toString() }.containsAll(listOf("小雨", "你好，我是小雨")) }
        (text(list.window.decorView, "你好，我是小雨").parent.parent as View).performClick()
        val chat = launch(ConversationActivity::class.java, started(list)!!)
        val screen = chat.window.decorView
        assertEquals("小雨", chat.findViewById<TextView>(R.id.titlebar_name).text.toString())
        assertTrue(texts(screen).any { it.toString() == "你好，我是小雨" })
        // The first EditText in the tree is taken to be the input box.
        views(screen).first { it is EditText }.let { (it as EditText).setText("在的，明天见") }
        (views(screen).first { it is Button && it.text == "发送" }).performClick()
        // Both ends are checked: leaser 1 polled exactly this one message, and the chat shows it.
        until { leaserHeard(1, me) == listOf("在的，明天见") && texts(screen).any { it.toString() == "在的，明天见" } }
    }

    /** Job 25: the chat's menu blacklists the leaser after confirmation, removes them again, and clears the history. */
    @Test
    fun blacklistAndClear() {
        val login = customer()
        leaserSays(2, login.id, "在吗")
        // Waits until the message is stored locally, so there is history for the clear at the end.
        until { history("b_2").isNotEmpty() }
        val chat = launch(ConversationActivity::class.java, chatIntent("b_2", "阿杰"))
        fun menu() = chat.findViewById<View>(R.id.titlebar_right).performClick().let {
            // Waits for a dialog that is showing and has the action button, then returns that
            // dialog.
            until { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View>(R.id.action) != null } == true }
            ShadowDialog.getLatestDialog()
        }
        // Asks Backend whether b_2 is on the customer's blacklist, using the customer's IM token.
        fun blacklisted() = call("im/blacklist?token=${login.imToken}&userId=b_2")["result"].asBoolean
        menu().findViewById<Button>(R.id.action).run { assertEquals("加入黑名单", text.toString()); performClick() }
        ShadowDialog.getLatestDialog().run {
            assertEquals("您确定要将阿杰加入黑名单么？", findViewById<TextView>(R.id.message).text.toString())
            findViewById<View>(R.id.ok).performClick()
        }
        until { blacklisted() }
        // While blacklisted, leaser 2's message is refused with code -2.
        assertEquals(-2, leaserSays(2, login.id, "还在吗")["code"].asInt)
        // The same button now offers removal.
        menu().findViewById<Button>(R.id.action).run { assertEquals("移除黑名单", text.toString()); performClick() }
        until { !blacklisted() }
        menu().findViewById<View>(R.id.clear).performClick()
        ShadowDialog.getLatestDialog().run {
            assertEquals("您确定要清除与阿杰的所有聊天记录吗？", findViewById<TextView>(R.id.message).text.toString())
            findViewById<View>(R.id.ok).performClick()
        }
        until { ShadowToast.showedToast("清除聊天记录成功！") }
        assertTrue(history("b_2").isEmpty())
        // The cleared message is gone from the open chat as well as from the stored history.
        assertFalse(texts(chat.window.decorView).any { it.toString() == "在吗" })
    }

    /** Job 26: a received message goes on the bus and notifies with the sender and unread count, except while its chat is open. */
    @Test
    fun notification() {
        val me = customer().id
        val bus = mutableListOf<Message>()
        // Collects every Message posted on the bus; the subscription is disposed at the end.
        val subscription = RxBus2.getDefault().register(Message::class.java, Consumer { bus.add(it) })
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // setup() resumes the chat with b_3, so it counts as the open chat when the first message
        // arrives.
        val chat = Robolectric.buildActivity(ConversationActivity::class.java, chatIntent("b_3", "糖糖").setClass(app, ConversationActivity::class.java)).setup()
        leaserSays(3, me, "我到了")
        // Waits for the bus event and the cached sender info that the notification's title needs.
        until { bus.any { it.targetId == "b_3" } && ImUserInfos.get().getInfo("b_3", false) != null }
        // No notification while that chat is in the foreground.
        assertEquals(0, notifications.size())
        chat.pause()
        leaserSays(3, me, "你在哪")
        leaserSays(3, me, "我在门口")
        // The notification has tag b_3 and id 1; its number counts only the two messages sent
        // after the pause.
        until { notifications.getNotification("b_3", 1)?.number == 2 }
        val shown = notifications.getNotification("b_3", 1)
        assertEquals("糖糖", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("我在门口", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping the notification opens the chat, with the sender's id carried in the URI's
        // targetId.
        assertEquals("b_3", shadowOf(shown.contentIntent).savedIntent.data!!.getQueryParameter("targetId"))
        subscription.dispose()
    }

    /** Job 27: searching chats finds the conversations and their messages with the keyword highlighted, and says so for a miss. */
    @Test
    fun searchChats() {
        val me = customer().id
        (1L..6L).forEach { leaserSays(it, me, "电影院门口见$it") }
        leaserSays(4, me, "周末一起去看电影吧")
        until { (1..6).all { history("b_$it").isNotEmpty() } && history("b_4").size == 2 }
        val search = launch(ImSearchActivity::class.java)
        // Types the keyword and fires IME_ACTION_SEARCH, as the keyboard's search key would.
        fun search(keyword: String) = search.findViewById<EditText>(R.id.keyword).run { setText(keyword); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        search("火星")
        until { search.findViewById<View>(R.id.nothing).isShown }
        assertEquals("没有搜索到“火星”相关的内容", search.findViewById<TextView>(R.id.nothing).text.toString())
        search("电影")
        until { search.findViewById<View>(R.id.messagesMore).isShown }
        val first = texts(search.findViewById(R.id.messagesResult))
        // Leaser 4's chat holds two matching messages, and at least one result text has 电影
        // coloured; the texts are printed if the assertion fails.
        assertTrue(first.toString(), first.any { it.toString() == "2条相关的聊天记录" } && first.any { highlighted(it, "电影") })
        search.findViewById<View>(R.id.messagesMore).performClick()
        val all = launch(ImSearchMessageActivity::class.java, started(search)!!)
        val rows = all.findViewById<RecyclerView>(R.id.recyclerView)
        fun row() = (0 until rows.childCount).map { rows.getChildAt(it) }.find { texts(it).any { it.toString() == "老周" } }
        // Six conversations match; the test waits until 老周's row is laid out, the chat that holds
        // the two matches.
        until { rows.adapter!!.itemCount == 6 && row() != null }
        row()!!.performClick()
        val more = launch(ImSearchMoreActivity::class.java, started(all)!!)
        until { more.findViewById<RecyclerView>(R.id.recyclerView).childCount == 2 }
        assertEquals("共2条与“电影”相关的聊天记录", more.findViewById<TextView>(R.id.message).text.toString())
        val found = texts(more.findViewById(R.id.recyclerView)).filter { it.contains("电影") }
        // The newer message is listed first.
        assertEquals(listOf("周末一起去看电影吧", "电影院门口见4"), found.map { it.toString() })
        assertTrue(found.all { highlighted(it, "电影") })
        // Keys typed faster than the answers come: the rows of the last keyword, once each.
        more.findViewById<EditText>(R.id.keyword).run { setText("电"); setText("电影") }
        shadowOf(Looper.getMainLooper()).idle()
        // Only the two rows for the last keyword are kept, not the rows of both searches or
        // duplicates.
        assertEquals(2, more.messages.size)
    }

    /** Job 28: order changes write system messages; the list pages, opening one marks it read, a swipe deletes one. */
    @Test
    fun systemMessages() {
        customer()
        // Publishes a request and returns its id.
        val request = InviteApi.api.request(null, 2, 2, 150f, null, "2030-01-01 10:00", null, null, 120.15, 30.27, "西湖", null).blockingFirst()
        // Each receive and refuse by leaser 1 writes one system message: 11 × 2 = 22.
        repeat(11) {
            call("api/broker/response/receive?requestId=$request", Backend.leaserToken(1))
            call("api/broker/response/refuse?requestId=$request", Backend.leaserToken(1))
        }
        assertEquals(22, CommonApi.api.systemMessageCount().blockingFirst())
        val screen = launch(SystemMessageActivity::class.java)
        val list = screen.findViewById<ListView>(R.id.listView)
        val pullable = screen.findViewById<SwipeToLoadLayout>(R.id.pullable)
        // Moves the main looper's clock on by a second, so work posted with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The first page shows 20 of the 22, and the refresh has ended.
        until { list.count == 20 && !pullable.isRefreshing }
        loadMoreAfterFailure(screen, "api/broker/msg/list")
        until { list.count == 22 }
        assertTrue(texts(list).any { it.toString() == "【看电影】时间经纪人小雨取消了应征。" })
        list.performItemClick(list.getChildAt(0), 0, 0)
        // Opening the first row marks it read, so the unread count drops from 22 to 21.
        until { CommonApi.api.systemMessageCount().blockingFirst() == 21 }
        val row = list.getChildAt(1)
        val deleted = list.adapter.getItem(1) as SystemMessage
        val y = row.top + row.height / 2f
        // Drags row 1 left, from x 300 to 20 at its vertical middle, to uncover its delete button.
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 20f, MotionEvent.ACTION_UP to 20f)
                .forEach { (action, x) -> list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }
        shadowOf(Looper.getMainLooper()).idle()
        // A refresh, with a new message on top, answers while the delete is in flight: the deleted message goes, not the
        // row that the refresh put in its place.
        call("api/broker/response/receive?requestId=$request", Backend.leaserToken(1))
        // Starts a refresh that will see the message just added on top; the sleep lets it get
        // under way before the delete is clicked.
        pullable.isRefreshing = true
        Thread.sleep(1000)
        (text(row, "删除").parent as View).performClick()
        // The refreshed page of 20, less the deleted message, is 19.
        until { list.count == 19 }
        assertTrue((0 until list.count).none { (list.adapter.getItem(it) as SystemMessage).id == deleted.id })
        // Backend holds 22 + 1 − 1 = 22 messages; the unread count is 21 because the new message
        // is unread and the deleted one was too.
        assertEquals(22, CommonApi.api.systemMessage(0, 50).blockingFirst().result!!.size)
        assertEquals(21, CommonApi.api.systemMessageCount().blockingFirst())
    }

    /** Job 29: once logged in the registration id reaches the backend; an opened push opens the waiting screen or the order detail of its request. */
    @Test
    fun push() {
        val login = customer()
        val id = JPushInterface.getRegistrationID(app)
        // Waits until Backend has stored JPush's registration id as the account's deviceId.
        until { Backend.accounts.all.find { it.id.toString() == login.id }?.deviceId == id }
        // Each case pairs an orderType and an orderStatus with the screen that the opened push
        // must start.
        listOf("publish" to "matching" to RequestWaitingActivity::class.java, "direct" to "matching" to InviteWaitingActivity::class.java,
                "direct" to "waitpay" to OrderDetailActivity::class.java).forEach { (push, screen) ->
            app.sendBroadcast(Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.packageName).putExtra("cn.jpush.android.EXTRA",
                    """{"requestId":42,"orderType":"${push.first}","orderStatus":"${push.second}"}"""))
            // Runs the receiver so that it starts its activity.
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity takes the intent off the queue, so each case reads its own.
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(screen.name, opened.component!!.className)
            // The payload's requestId 42 arrives as a long extra.
            assertEquals(42L, opened.getLongExtra("requestId", 0))
        }
    }
}
