package com.dorrirel.timelessee

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.style.ForegroundColorSpan
import com.dorrirel.core.im.ImUtils
import com.dorrirel.timelessee.im.ConversationActivity
import com.dylan.common.rx.RxBus2
import io.reactivex.subjects.PublishSubject
import io.rong.imlib.model.Conversation.ConversationType.PRIVATE
import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RulesImTest : AppTest() {
    /** The stand-in bus outlives each test's application: the earlier applications' subscribers are dropped. */
    @Before
    fun freshBus() = RxBus2::class.java.getDeclaredField("bus").run { isAccessible = true; set(RxBus2.getDefault(), PublishSubject.create<Any>().toSerialized()) }

    private fun content(objectName: String, json: String) = MessageContent.decode(objectName, JSONObject(json))

    /** The excerpt and its highlighted part. */
    private fun record(keyword: String, content: MessageContent): Pair<String, String?> {
        val text = ImUtils.getColoredChattingRecord(keyword, content)
        val span = text.getSpans(0, text.length, ForegroundColorSpan::class.java).singleOrNull()
        return text.toString() to span?.let { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
    }

    private fun record(keyword: String, text: String) = record(keyword, content("RC:TxtMsg", JSONObject().put("content", text).toString()))

    /** The chat search's excerpt: up to 12 characters whole, longer texts cut to 12 around the match with "..." where text is left out. */
    @Test
    fun highlightWindows() {
        assertEquals("看电影吗" to "电影", record("电影", "看电影吗"))
        assertEquals("abcdefghiJKL" to "JKL", record("jkl", "abcdefghiJKL"))
        assertEquals("abcdefghijkl..." to "cd", record("cd", "abcdefghijklmnop"))
        assertEquals("...efghijklmnop" to "no", record("no", "abcdefghijklmnop"))
        assertEquals("...efghijklmnop..." to "jklm", record("jklm", "abcdefghijklmnopqrstuvwxyz"))
        assertEquals("...fghijklmnopq..." to "klmnop", record("klmnop", "abcdefghijklmnopqrstuvwxyz"))
        assertEquals("...fghijklmnopq..." to "klmnopq", record("klmnopqrst", "abcdefghijklmnopqrstuvwxyz"))
        assertEquals("" to null, record("xyz", "abcdefghijklmnop"))
        assertEquals("[文件] 电影票.pdf" to "电影", record("电影", content("RC:FileMsg", """{"name":"电影票.pdf"}""")))
        assertEquals("[链接] 周末电影推荐" to "电影", record("电影", content("RC:ImgTextMsg", """{"title":"周末电影推荐"}""")))
        assertEquals("[链接] 周末好去处" to null, record("电影", content("RC:ImgTextMsg", """{"title":"周末好去处"}""")))
        assertEquals("" to null, record("电影", content("RC:ImgMsg", "{}")))
    }

    /** A received message notifies unless it was sent or its conversation is open (opening it removes it); the title falls back to the sender in the message; kinds get labels. */
    @Test
    fun notificationRule() {
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun receive(target: String, content: MessageContent?, direction: Message.MessageDirection = Message.MessageDirection.RECEIVE) =
                app.onReceived(Message(1, PRIVATE, target, target, direction, content, 0), 0)
        fun shown(target: String) = notifications.getNotification(target, 1)?.extras?.let {
            "${it.getCharSequence(Notification.EXTRA_TITLE)}|${it.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        app.currentImTargetId = "r1"
        receive("r1", content("RC:TxtMsg", """{"content":"hi"}"""))
        receive("r2", content("RC:TxtMsg", """{"content":"mine"}"""), Message.MessageDirection.SEND)
        receive("r3", content("RC:TxtMsg", """{"content":"hello","user":{"id":"r3","name":"Lily"}}"""))
        receive("r4", content("RC:ImgMsg", "{}"))
        receive("r5", content("RC:VcMsg", "{}"))
        receive("r6", content("RC:ImgTextMsg", """{"title":"t"}"""))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(null, null, "Lily|hello", "|[图片]", "|[语音]", "|发来了新消息"), (1..6).map { shown("r$it") })
        launch(ConversationActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("rong://${app.packageName}/conversation/private?targetId=r3")))
        assertNull(shown("r3"))
        assertEquals("r3", app.currentImTargetId)
    }
}
