/*
 * Searches the user's private and group chat history through RongIM for a keyword and lists each
 * matching conversation. onCreate builds the views through ui(), then searches at once if the
 * launching intent carried a non-blank keyword; after that, each search action from the keyboard
 * calls doSearch. doSearch stores the keyword in searchKeyword, clears the list and shows the
 * spinner, and the async callback fills the adapter and calls updateNothing to choose between the
 * list and the no-result text. Row binding reads searchKeyword to highlight it and to pass it on,
 * and callbacks compare against it to drop stale answers.
 */
package com.dorrirel.core.im

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView

import com.dylan.common.rx.RxBus2
import com.dylan.uiparts.edittext.CleanableEditText
import com.dylan.uiparts.recyclerview.RecyclerViewDivider
import com.squareup.picasso.Picasso
import com.dorrirel.core.R
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.ImUserRefreshed
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.ui.RecyclerAdapter

import io.reactivex.functions.Consumer
import io.rong.imkit.RongIM
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.SearchConversationResult

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import org.jetbrains.anko.onClick

class ImSearchMessageActivity : BaseActivity() {

    /**
     * Created in ui(), so it is null only before that call; every later use goes through a safe
     * call.
     */
    private var messagesAdapter: RecyclerAdapter<SearchConversationResult>? = null
    /**
     * Keyword of the latest search. It stays empty until the first search.
     */
    private var searchKeyword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewNoTitlebar(R.layout.activity_im_search_message)
        setTitle("", true)
        ui()
        // The extra may be absent. isNullOrBlank covers null, so only a non-blank extra starts a
        // search, and that extra is not trimmed.
        intent.getStringExtra("keyword").apply {
            findViewById<CleanableEditText>(R.id.keyword).setText(this)
            if (!isNullOrBlank()) doSearch(this)
        }
        // On a user-info refresh every row is rebound, so avatars and nicknames are read again
        // from RongUserInfoManager.
        disposable = RxBus2.getDefault().register(ImUserRefreshed::class.java, object : Consumer<Any> {
            override fun accept(t: Any) {
                messagesAdapter?.notifyDataSetChanged()
            }
        })
    }

    private fun ui() {
        findViewById<ImageView>(R.id.searching).visibility = View.GONE
        findViewById<CleanableEditText>(R.id.keyword).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The input is trimmed. Blank input starts no search and leaves the earlier
                // results on screen.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) findViewById<CleanableEditText>(R.id.keyword).text.toString().trim().apply {
                    if (!isBlank()) doSearch(this)
                }
                // Returning false does not consume the action, so the view's default handling
                // still runs.
                return false
            }
        })
        messagesAdapter = RecyclerAdapter(R.layout.listitem_im_search_message, null) { view, position, item ->
            item.conversation.apply {
                // Reads only the cached user info, which may be null. The nickname then falls back
                // to an empty string.
                val userInfo = RongUserInfoManager.getInstance().getUserInfo(targetId)
                Picasso.with(this@ImSearchMessageActivity).load(userInfo?.portraitUri).placeholder(R.drawable.rc_default_portrait).transform(CropCircleTransformation()).into(view.findViewById<ImageView>(R.id.avatar))
                view.set_text(R.id.nickname, userInfo?.name ?: "")
                val searchResultCount = item.matchCount
                view.findViewById<TextView>(R.id.message)?.apply {
                    // With exactly one match, the latest message is shown with the keyword
                    // colored. Otherwise a count is formatted, for example 3 gives the "chat
                    // records" string with 3.
                    if (searchResultCount == 1) text = ImUtils.getColoredChattingRecord(searchKeyword, latestMessage)
                    else text = resources.getString(R.string.search_item_chat_records, searchResultCount)
                }
                // A single match opens the conversation directly, otherwise all matches are listed
                view.onClick {
                    if (searchResultCount == 1) {
                        // Reads the user info again at click time, so a name refreshed after
                        // binding is used.
                        val currentUserInfo = RongUserInfoManager.getInstance().getUserInfo(targetId)
                        RongIM.getInstance().startConversation(this@ImSearchMessageActivity, conversationType, targetId, currentUserInfo?.name, sentTime)
                    } else {
                        // Hands the keyword and the whole result to the next screen, which lists
                        // every match in that conversation.
                        start(Intent(this@ImSearchMessageActivity, ImSearchMoreActivity::class.java).putExtra("keyword", searchKeyword).putExtra("results", item), this@ImSearchMessageActivity)
                    }
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = messagesAdapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // 0xffeeeeee is a Long literal, and toInt keeps its ARGB bits: an opaque light gray
        // divider of size 1.
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(RecyclerViewDivider().setColor(0xffeeeeee.toInt()).setSize(1))
    }

    private fun doSearch(keyword: String) {
        findViewById<ImageView>(R.id.searching).visibility = View.GONE
        searchKeyword = keyword
        // The old rows are cleared before querying, so they never show while the new answer is
        // pending.
        messagesAdapter?.items = null
        findViewById<TextView>(R.id.nothing).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        findViewById<ImageView>(R.id.searching).visibility = View.VISIBLE
        // Limited to private and group conversations and to these three message type names.
        RongIMClient.getInstance().searchConversations(keyword, arrayOf(Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP),
                arrayOf("RC:TxtMsg", "RC:ImgTextMsg", "RC:FileMsg"), object : RongIMClient.ResultCallback<List<SearchConversationResult>>() {
            override fun onSuccess(searchConversationResults: List<SearchConversationResult>) {
                // The late answer of an earlier keyword is dropped.
                if (keyword != searchKeyword) return
                messagesAdapter?.items = searchConversationResults
                updateNothing()
            }
            override fun onError(e: RongIMClient.ErrorCode) {
                // On error the list stays empty from doSearch, so updateNothing shows the
                // no-result text for this keyword.
                if (keyword != searchKeyword) return
                updateNothing()
            }
        })
    }

    private fun updateNothing() {
        // A null item list counts as zero results.
        val size = messagesAdapter?.items?.size ?: 0
        val hasMessage = size > 0
        if (!searchKeyword.isBlank() && !hasMessage) {
            val spannableStringBuilder = SpannableStringBuilder()
            spannableStringBuilder.append(resources.getString(R.string.ac_search_no_result_pre))
            val colorFilterStr = SpannableStringBuilder(searchKeyword)
            // The color covers the whole keyword, which sits between the localized prefix and
            // suffix.
            colorFilterStr.setSpan(ForegroundColorSpan(Color.parseColor("#0099ff")), 0, searchKeyword.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            spannableStringBuilder.append(colorFilterStr)
            spannableStringBuilder.append(resources.getString(R.string.ac_search_no_result_suffix))
            findViewById<TextView>(R.id.nothing).text = spannableStringBuilder
            findViewById<TextView>(R.id.nothing).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else if (searchKeyword.isNotBlank()) {
            findViewById<TextView>(R.id.nothing).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = if (hasMessage) View.VISIBLE else View.GONE
        } else {
            findViewById<TextView>(R.id.nothing).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        }
        // The spinner is hidden in every branch, since each callback ends here.
        findViewById<ImageView>(R.id.searching).visibility = View.GONE
    }
}
