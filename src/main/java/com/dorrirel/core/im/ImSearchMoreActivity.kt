/*
 * Shows the messages of one conversation that match a keyword, fetched in pages from the IM
 * client, and lets the user change the keyword or open the conversation at a found message.
 * onCreate reads the keyword and a SearchConversationResult from the intent, and ui wires the list
 * and listeners. Setting the keyword text fires the text watcher, which asks searchConversations
 * for the match count, resets the list and cursor, then calls loadMore to page through
 * searchMessages 50 at a time. Each callback compares values it captured against the current
 * searchKeyword and latestSendTime so that late answers are dropped. All of these share the
 * messages list, latestSendTime, messageCount and searchKeyword.
 */
package com.dorrirel.core.im

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dylan.dyn3rdparts.swipetoloadlayout.OnLoadMoreListener
import com.dylan.uiparts.recyclerview.RecyclerViewDivider
import com.dorrirel.core.R
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.dynkotlins.ui.RecyclerAdapter

import com.squareup.picasso.Picasso
import com.dorrirel.dynkotlins.extensions.set_text
import io.rong.imkit.RongIM
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import io.rong.imlib.model.SearchConversationResult

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import kotlinx.android.synthetic.main.activity_im_search_more.*
import org.jetbrains.anko.onClick

class ImSearchMoreActivity: BaseActivity() {
    /**
     * Set in onCreate only when the intent carries it, so ui and loadMore must run only after that
     * assignment.
     */
    lateinit var results: SearchConversationResult
    var searchKeyword = ""
    /**
     * Match count for this conversation from the last searchConversations answer, compared with
     * messages.size to decide whether paging may continue; it keeps its old value when the answer
     * has no entry for this target.
     */
    var messageCount: Int = 0
    var messages = mutableListOf<Message>()
    /**
     * Paging cursor passed to searchMessages, holding the sentTime of the last message loaded; it
     * is reset to 0 before the first page of each new keyword.
     */
    var latestSendTime: Long = 0
    private var messagesAdapter: RecyclerAdapter<Message>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewNoTitlebar(R.layout.activity_im_search_more)
        setTitle("", true)
        searchKeyword = intent.getStringExtra("keyword")
        val r = intent.getParcelableExtra<SearchConversationResult>("results")
        // Without the parcelable the activity finishes and ui is never called, so the lateinit
        // results is never read.
        if (null == r) finish()
        else {
            results = r
            ui()
        }
    }

    private fun ui() {
        // Every row shows the same portrait and name, looked up from the conversation target
        // rather than the message sender, beside the message text with the keyword coloured by
        // ImUtils.
        messagesAdapter = RecyclerAdapter<Message>(R.layout.listitem_im_search_message, messages, { view, index, item ->
            val conversation = results.conversation
            val info = RongUserInfoManager.getInstance().getUserInfo(conversation.targetId)
            Picasso.with(this).load(info?.portraitUri)
                    .placeholder(R.drawable.rc_default_portrait)
                    .transform(CropCircleTransformation())
                    .into(view.findViewById<ImageView>(R.id.avatar))
            view.set_text(R.id.nickname, info?.name ?: "")
            view.findViewById<TextView>(R.id.message)?.let {
                it.text = ImUtils.getColoredChattingRecord(searchKeyword, item.content)
            }
            view.set_text(R.id.datetime, ImUtils.formatDate(item.sentTime))
            view.onClick {
                val conversation = results.conversation
                val info = RongUserInfoManager.getInstance().getUserInfo(conversation.targetId)
                // Passes the matched message's sentTime along with the conversation type, target
                // and name.
                RongIM.getInstance().startConversation(this, conversation.conversationType, conversation.targetId, info?.name, item.sentTime)
            }
        })
        recyclerView.adapter = messagesAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(RecyclerViewDivider().setColor(0xffeeeeee.toInt()).setSize(1))
        keyword.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                searchKeyword = s.toString()
                val keyword = searchKeyword
                val conversation = results.conversation
                // Searches only this conversation's type and three message type names; the answer
                // can hold entries for other targets, which the loop below filters out.
                RongIMClient.getInstance().searchConversations(searchKeyword, arrayOf(conversation.conversationType), arrayOf("RC:TxtMsg", "RC:ImgTextMsg", "RC:FileMsg"), object: RongIMClient.ResultCallback<List<SearchConversationResult>>() {
                    override fun onSuccess(searchConversationResults: List<SearchConversationResult>) {
                        // The answer for a keyword typed over since is dropped.
                        if (keyword != searchKeyword) return
                        searchConversationResults.forEach {
                            // Only the entry for this conversation's target updates the count and
                            // the header or no-result text.
                            if (it.conversation.targetId == conversation.targetId) {
                                messageCount = it.matchCount
                                // No matches hides the header and list and shows the no-result
                                // prefix, the keyword in #0099ff, then the suffix.
                                if (it.matchCount == 0) {
                                    message.visibility = View.GONE
                                    recyclerView.visibility = View.GONE
                                    nothing.visibility = View.VISIBLE
                                    val builder = SpannableStringBuilder()
                                    builder.append(getString(R.string.ac_search_no_result_pre))
                                    val content = SpannableStringBuilder(searchKeyword)
                                    content.setSpan(ForegroundColorSpan(Color.parseColor("#0099ff")), 0, searchKeyword.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                                    builder.append(content)
                                    builder.append(getString(R.string.ac_search_no_result_suffix))
                                    nothing.text = builder
                                } else {
                                    message.visibility = View.VISIBLE
                                    recyclerView.visibility = View.GONE
                                    recyclerView.visibility = View.VISIBLE
                                    val builder = SpannableStringBuilder()
                                    // With matchCount 3 the header is the formatted string for 3,
                                    // then the coloured keyword, then the closing string.
                                    builder.append(getString(R.string.ac_search_chat_detail, it.matchCount))
                                    val content = SpannableStringBuilder(searchKeyword)
                                    content.setSpan(ForegroundColorSpan(Color.parseColor("#0099ff")), 0, searchKeyword.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                                    builder.append(content)
                                    builder.append(getString(R.string.ac_search_chat_detail_three))
                                    message.text = builder
                                }
                            }
                        }
                        // The list and cursor are reset before the first page, so a page still in
                        // flight for the old cursor fails loadMore's cursor or keyword check and
                        // is dropped.
                        messages.clear()
                        latestSendTime = 0
                        loadMore()
                    }

                    override fun onError(e: RongIMClient.ErrorCode) {
                        // As for an answer: the earlier rows go, and loadMore hides the views for
                        // a blank keyword.
                        if (keyword != searchKeyword) return
                        messages.clear()
                        messagesAdapter?.notifyDataSetChanged()
                        latestSendTime = 0
                        loadMore()
                    }
                })
            }
        })
        // Tapping the right-hand drawable clears the keyword
        keyword.setOnTouchListener(object : View.OnTouchListener {
            // Index 2 of compoundDrawables is the right drawable, in the order left, top, right,
            // bottom.
            val DRAWABLE_RIGHT = 2
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    // The hit zone is twice the drawable's width: with right at 1000 and a 40-wide
                    // drawable, an up event at rawX 920 or more clears the field.
                    if (event.rawX >= keyword.right - keyword.compoundDrawables[DRAWABLE_RIGHT].bounds.width() * 2) {
                        // Clearing the text fires onTextChanged, which starts a new search with
                        // the empty keyword.
                        keyword.setText("")
                        keyword.clearFocus()
                        return true
                    }
                }
                return false
            }
        })
        // Only pull-up loading is used; each pull runs loadMore with the current cursor.
        pullable.isRefreshEnabled = false
        pullable.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadMore()
            }
        })
        // Setting the text fires onTextChanged and runs the first search, so the watcher must be
        // attached before this line.
        keyword.setText(searchKeyword)
    }

    fun loadMore() {
        val conversation = results.conversation
        val keyword = searchKeyword
        // Captured with the keyword so that the answer can be checked against the state at the
        // moment of the request.
        val from = latestSendTime
        RongIMClient.getInstance().searchMessages(conversation.conversationType, conversation.targetId, searchKeyword, 50, latestSendTime, object: RongIMClient.ResultCallback<List<Message>>() {
            override fun onSuccess(list: List<Message>?) {
                // A page asked for another keyword, or from a cursor that has moved since, is
                // dropped, so no page is added twice or under the wrong keyword.
                if (keyword != searchKeyword || from != latestSendTime) return
                if (list != null && list.size != 0) {
                    messages.addAll(list)
                    // The next loadMore continues from the sentTime of the last message on this
                    // page.
                    latestSendTime = list.last().sentTime
                    message.visibility = View.VISIBLE
                    nothing.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                } else {
                    message.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                    nothing.visibility = View.VISIBLE
                    val builder = SpannableStringBuilder()
                    builder.append(getString(R.string.ac_search_no_result_pre))
                    val content = SpannableStringBuilder(searchKeyword)
                    content.setSpan(ForegroundColorSpan(Color.parseColor("#0099ff")), 0, searchKeyword.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    builder.append(content)
                    builder.append(getString(R.string.ac_search_no_result_suffix))
                    nothing.text = builder
                }
                messagesAdapter?.notifyDataSetChanged()
                // With messageCount 120, loading stays enabled after pages of 50 and 50 (100 <
                // 120) and stops once a third page of 20 brings the list to 120.
                pullable.isLoadMoreEnabled = messageCount > messages.size
                pullable.isLoadingMore = false
            }

            override fun onError(e: RongIMClient.ErrorCode) {
                // With a blank keyword a failed search hides all three views; otherwise they keep
                // their state.
                if (searchKeyword.isBlank()) {
                    recyclerView.visibility = View.GONE
                    message.visibility = View.GONE
                    nothing.visibility = View.GONE
                }
                // The loading indicator is stopped whatever the outcome, so the user can pull
                // again.
                pullable.isLoadingMore = false
            }
        })
    }
}
