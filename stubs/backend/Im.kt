// Stand-in for the app's backend (the IM relay that the Rong IM stand-in talks to, at the `rong.server` base URL):
// connect with an IM token, send, poll and blacklists. Customers are IM users by their id, leasers as b_<id>.
package stubs.backend

import com.google.gson.JsonElement

class Im {
    private class Message(val messageId: Long, val senderUserId: String, val targetId: String, val objectName: String,
                          val content: JsonElement?, val sentTime: Long)

    private val messages = mutableListOf<Message>()
    private val blacklists = HashMap<String, MutableSet<String>>()
    private var lastMessageId = 0L

    /** The IM user that an IM token names: a customer's id, or b_<id> for a leaser. */
    private fun user(c: Call): String {
        val token = c.q("token")
        return Backend.accounts.byImToken(token)?.id?.toString() ?: Backend.leasers.byImToken(token)?.let { "b_${it.id}" } ?: fail("IM token无效")
    }

    private fun send(c: Call): Message {
        val sender = user(c)
        val body = c.json()
        val target = body.get("targetId")?.asString ?: fail("缺少接收者")
        if (blacklists[target]?.contains(sender) == true) fail("对方已将你加入黑名单", -2)
        val message = Message(++lastMessageId, sender, target, body.get("objectName")?.asString ?: fail("缺少消息类型"),
                body.get("content"), maxOf(System.currentTimeMillis(), (messages.lastOrNull()?.sentTime ?: 0L) + 1))
        messages.add(message)
        return message
    }

    private fun blacklist(c: Call): Boolean {
        val list = blacklists.getOrPut(user(c)) { LinkedHashSet() }
        val other = c.need("userId")
        if (!c.isPost) return other in list
        if (c.q("add") == "true") list.add(other) else list.remove(other)
        return true
    }

    val routes: Map<String, (Call) -> Any?> = mapOf(
            "im/connect" to ::user,
            "im/send" to ::send,
            "im/poll" to { c ->
                val me = user(c)
                val after = c.long("after") ?: 0L
                messages.filter { it.targetId == me && it.messageId > after }
            },
            "im/blacklist" to ::blacklist
    )
}
