/*
 * Shows the Rong conversation list on a screen. onCreate sets the layout, the soft-input and title
 * behaviour, then calls ui(), which builds a conversation-list URI and passes it to the
 * ConversationListFragment held in that layout.
 */
package com.dorrirel.timelessee.im

import android.net.Uri
import android.os.Bundle

import com.dorrirel.core.Application
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.timelessee.R

import io.rong.imkit.fragment.ConversationListFragment
import io.rong.imlib.model.Conversation

class MessagesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
        setAutoHideSoftInput(AutoHideSoftInputMode.WhenClick)
        setTitle("消息", true)
        // Runs after setContentView because it looks up the fragment by id, which needs the layout
        // inflated first.
        ui()
    }

    private fun ui() {
        // Conversation list URI: each query parameter says whether that conversation type is aggregated
        val uri = Uri.parse("rong://" + Application.application.applicationInfo.packageName).buildUpon()
                .appendPath("conversationlist")
                .appendQueryParameter(Conversation.ConversationType.NONE.name.toLowerCase(), "false")
                .appendQueryParameter(Conversation.ConversationType.PRIVATE.name.toLowerCase(), "false")
                .appendQueryParameter(Conversation.ConversationType.DISCUSSION.name.toLowerCase(), "false")
                .appendQueryParameter(Conversation.ConversationType.GROUP.name.toLowerCase(), "false")
                .appendQueryParameter(Conversation.ConversationType.CHATROOM.name.toLowerCase(), "false")
                .appendQueryParameter(Conversation.ConversationType.CUSTOMER_SERVICE.name.toLowerCase(), "false")
                .appendQueryParameter(Conversation.ConversationType.SYSTEM.name.toLowerCase(), "true")
                .appendQueryParameter(Conversation.ConversationType.APP_PUBLIC_SERVICE.name.toLowerCase(), "true")
                .appendQueryParameter(Conversation.ConversationType.PUBLIC_SERVICE.name.toLowerCase(), "true")
                .appendQueryParameter(Conversation.ConversationType.PUSH_SERVICE.name.toLowerCase(), "true")
                .build()
        // The cast throws if no fragment has this id or it is another type, since this cast does
        // not accept null.
        val fragment = supportFragmentManager.findFragmentById(R.id.conversationlist) as ConversationListFragment
        fragment.setUri(uri)
    }
}
