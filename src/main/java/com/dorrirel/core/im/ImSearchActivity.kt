/*
 * Searches chat conversations for a keyword and lists up to five matching conversations, with a
 * link to the full message search. Pressing the search key on the keyword field calls doSearch,
 * which stores the keyword in searchKeyword and asks the IM client for matching private and group
 * conversations. The callback fills the adapter, and updateNothing then decides which of the
 * result panel, the no-result text and the sub-panels are visible. searchKeyword is shared state:
 * it highlights matched text in rows, is passed to the more-results screen, and lets callbacks for
 * an older keyword be ignored.
 */
package com.dorrirel.core.im

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.dylan.uiparts.recyclerview.RecyclerViewDivider
import com.squareup.picasso.Picasso
import com.dorrirel.core.R
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import io.rong.imkit.RongIM
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.SearchConversationResult
import jp.wasabeef.picasso.transformations.CropCircleTransformation
import kotlinx.android.synthetic.main.activity_im_search.*
import kotlinx.android.synthetic.main.listitem_im_search_message.view.*
import org.jetbrains.anko.onClick

class ImSearchActivity : BaseActivity() {
    /**
     * Stays null until ui() builds it; setting its items to null empties the list before each
     * search.
     */
    private var messagesAdapter: RecyclerAdapter<SearchConversationResult>? = null
    /**
     * Empty until the first search; while it is blank, updateNothing hides both the result panel
     * and the no-result text.
     */
    private var searchKeyword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewNoTitlebar(R.layout.activity_im_search)
        setTitle("", true)
        ui()

        // ui() runs first so that all listeners are attached before the panels start hidden.
        searching.visibility = View.GONE
        resultPanel.visibility = View.GONE
        nothing.visibility = View.GONE
    }

    private fun ui() {
        keyword.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    // Input is trimmed first, so "  " becomes "" and returns false without
                    // searching.
                    keyword.text.toString()?.trim()?.let {
                        if (it.isBlank()) return@setOnEditorActionListener false
                        doSearch(it)
                    }
                }
            }
            // Returning false leaves the editor's default handling of the action in place.
            false
        }

        // Avatar and nickname are filled only for private conversations, from the locally cached
        // user info, which may be null.
        messagesAdapter = RecyclerAdapter<SearchConversationResult>(R.layout.listitem_im_search_message, null) { view, _, item ->
            item.conversation.let { conversation ->
                if (conversation.conversationType == Conversation.ConversationType.PRIVATE) {
                    val userInfo = RongUserInfoManager.getInstance().getUserInfo(conversation.targetId)
                    Picasso.with(this).load(userInfo?.portraitUri)
                            .placeholder(R.drawable.rc_default_portrait)
                            .transform(CropCircleTransformation())
                            .into(view.avatar)
                    view.set_text(R.id.nickname, userInfo?.name)
                }
                item.matchCount.let {
                    val message = view.findViewById<TextView>(R.id.message) ?: return@let
                    // A single match shows the latest message with the keyword coloured; larger
                    // counts show a formatted string instead, e.g. 3 becomes the chat-records text
                    // with 3.
                    if (it == 1) {
                        message.text = ImUtils.getColoredChattingRecord(searchKeyword, conversation.latestMessage)
                    } else {
                        message.text = message.resources.getString(R.string.search_item_chat_records, it)
                    }
                }

                view.onClick {
                    item.conversation.run {
                        val userInfo = RongUserInfoManager.getInstance().getUserInfo(targetId)
                        // The name is null when the user is not cached.
                        RongIM.getInstance().startConversation(this@ImSearchActivity, conversationType, targetId, userInfo?.name, sentTime)
                    }
                }
            }
        }
        messagesResult.adapter = messagesAdapter
        messagesResult.layoutManager = LinearLayoutManager(this)
        messagesResult.addItemDecoration(RecyclerViewDivider().setColor(0xFFEEEEEE.toInt()).setSize(1))

        // Tapping the area around the results closes the screen.
        scrollView.onClick {
            finish()
        }
        messagesMore.onClick {
            Intent(this@ImSearchActivity, ImSearchMessageActivity::class.java)
                    .putExtra("keyword", searchKeyword)
                    .start(this@ImSearchActivity)
        }
    }

    override fun finish() {
        super.finish()
        // Turns off the closing animation.
        overridePendingTransition(0, 0);
    }

    private fun doSearch(keyword: String) {
        searching.visibility = View.GONE
        searchKeyword = keyword
        searchMessage(keyword)
    }

    private fun searchMessage(keyword: String) {
        // Clearing the list and calling updateNothing shows the no-result text for the new keyword
        // until results arrive.
        messagesAdapter?.items = null
        updateNothing()
        nothing.visibility = View.VISIBLE
        // Only private and group conversations, and only the three listed message types, are
        // searched.
        RongIMClient.getInstance().searchConversations(keyword,
                arrayOf(Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP),
                arrayOf("RC:TxtMsg", "RC:ImgTextMsg", "RC:FileMsg"),
                object : RongIMClient.ResultCallback<List<SearchConversationResult>>() {
                    override fun onSuccess(searchConversationResults: List<SearchConversationResult>) {
                        // The late answer of an earlier keyword is dropped.
                        if (keyword != searchKeyword) return
                        // Keeps at most five, e.g. 8 results show the first 5 and reveal
                        // messagesMore, while exactly 5 show all of them and hide it.
                        messagesAdapter?.items = if (searchConversationResults.size > 5) searchConversationResults.subList(0, 5) else searchConversationResults
                        messagesMore.setVisibility( if (searchConversationResults.size > 5) View.VISIBLE else View.GONE)
                        updateNothing()
                    }

                    override fun onError(e: RongIMClient.ErrorCode) {
                        // The list is still empty from searchMessage, so updateNothing shows the
                        // no-result text.
                        if (keyword != searchKeyword) return
                        updateNothing()
                    }
                })
    }

    /**
     * A non-blank keyword with no items gives the no-result text, a non-blank keyword with items
     * gives the result panel, and a blank keyword hides both. friendsPanel is hidden in every
     * case.
     */
    private fun updateNothing() {
        val hasMessage = (messagesAdapter?.items?.size ?: 0) > 0
        if (!searchKeyword.isBlank() && !hasMessage) {
            val nothingMsg = SpannableStringBuilder()
            nothingMsg.append(resources.getString(R.string.ac_search_no_result_pre))
            val replace = SpannableStringBuilder(searchKeyword)
            // The colour spans the whole keyword, from 0 to its length, placed between the prefix
            // and suffix strings.
            replace.setSpan(ForegroundColorSpan(Color.parseColor("#0099ff")), 0, searchKeyword.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            nothingMsg.append(replace)
            nothingMsg.append(resources.getString(R.string.ac_search_no_result_suffix))
            nothing.text = nothingMsg
            resultPanel.visibility = View.GONE
            nothing.visibility = View.VISIBLE
        } else if (!searchKeyword.isBlank()) {
            nothing.visibility = View.GONE
            resultPanel.visibility = View.VISIBLE
        } else {
            nothing.visibility = View.GONE
            resultPanel.visibility = View.GONE
        }

        if (hasMessage) messagesPanel.visibility = View.VISIBLE
        else messagesPanel.visibility = View.GONE
        friendsPanel.visibility = View.GONE
    }
}
