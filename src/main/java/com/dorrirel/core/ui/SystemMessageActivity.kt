/*
 * Shows a paged list of system messages loaded through CommonApi, with pull-to-refresh, load-more,
 * swipe-to-delete and tap-to-mark-read. onCreate sets the layout and calls ui(), which wires the
 * listeners and builds the adapter. Refresh and load-more both go through data(), which requests
 * the page held in pageIndex and fills messages, the list the adapter reads from. Delete and read
 * responses change messages, or an item in it, in place, notify the adapter and post a
 * SystemMessageEvent on RxBus2 so that other subscribers can update.
 */
package com.dorrirel.core.ui

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter

import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Dialogs
import com.dylan.common.utils.Utility
import com.dylan.dyn3rdparts.swipetoloadlayout.OnLoadMoreListener
import com.dylan.dyn3rdparts.swipetoloadlayout.OnRefreshListener
import com.dylan.uiparts.swipelistview.SwipeMenu
import com.dylan.uiparts.swipelistview.SwipeMenuCreator
import com.dylan.uiparts.swipelistview.SwipeMenuItem
import com.dylan.uiparts.swipelistview.SwipeMenuListView
import com.dorrirel.core.R
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.SystemMessageEvent
import com.dorrirel.core.model.SystemMessage
import com.dorrirel.dynkotlins.extensions.kdateTime
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.set_textColor
import com.dorrirel.dynkotlins.extensions.toastex
import kotlinx.android.synthetic.main.activity_system_message.*

class SystemMessageActivity : BaseActivity() {

    // Backing store for the adapter. A refresh clears it only when the page 0 response arrives, so
    // the old rows stay on screen until then.
    val messages: MutableList<SystemMessage> = mutableListOf()
    private lateinit var adapter: BaseAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_message)
        setTitle("系统消息", true)
        ui()
    }

    // Next page to request. Refresh resets it to 0, and data() advances it by one on each call.
    private var pageIndex = 0
    private fun ui() {
        pullable.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                data()
            }
        })
        pullable.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                pageIndex = 0
                data()
            }
        })

        pullable.isRefreshing = true
        // The 110dp width is converted to pixels once and shared by every menu the creator builds.
        val menuWidth = Utility.dip2px(this, 110f)
        // Every row's swipe menu gets the same single delete item.
        listView.setMenuCreator(object: SwipeMenuCreator {
            override fun create(menu: SwipeMenu) {
                var item = SwipeMenuItem(this@SystemMessageActivity)
                item.width = menuWidth
                item.title = "删除"
                item.titleSize = 14
                item.titleColor = Color.WHITE
                item.setIcon(R.drawable.message_delete)
                item.setBackground(R.drawable.selector_ff9500_ff7200)
                menu.addMenuItem(item)
            }
        })
        listView.setOnMenuItemClickListener(object: SwipeMenuListView.OnMenuItemClickListener{
            override fun onMenuItemClick(position: Int, menu: SwipeMenu, index: Int) {
                // The position indexes the adapter, which reads messages directly, so this is the
                // row the user swiped.
                var item = adapter.getItem(position) as SystemMessage
                val waiting = Dialogs.showWait(this@SystemMessageActivity)
                CommonApi.api.systemMessageDelete(item.id)
                        .nextOnMain {
                            // Removes the clicked message itself: a refresh or load-more may have
                            // changed the list while the request was in flight.
                            messages.removeAll { it.id == item.id }
                            adapter.notifyDataSetChanged()
                            RxBus2.getDefault().post(SystemMessageEvent())
                            waiting.dismiss()
                        }.error {
                            toastex(it)
                            waiting.dismiss()
                        }
            }
        })

        // The adapter keeps no copy and reads messages live, so every change to the list needs a
        // notifyDataSetChanged. getItemId always returns 0, so the click handlers take the server
        // id from the message itself.
        adapter = object : BaseAdapter() {
            override fun getItem(position: Int) = messages[position]

            override fun getItemId(position: Int) = 0L

            override fun getCount() = messages.size

            override fun getView(position: Int, contentView: View?, parent: ViewGroup?): View {
                // A recycled row view is reused when one is passed in; otherwise a new one is
                // inflated without attaching it to the parent.
                val view = contentView ?: layoutInflater.inflate(R.layout.listitem_message_item, parent, false)
                val item = messages[position]
                view.set_text(R.id.type, item.type.desc)
                view.set_text(R.id.message, item.content)
                view.set_text(R.id.date, item.createtime?.kdateTime() ?: "")
                // Read messages are drawn gray and unread ones dark, on both the type and the
                // message text.
                view.set_textColor(resources.getColor(if (item.enRead) R.color.textGray else R.color.textDark)
                        , R.id.message, R.id.type)
                return view
            }
        }
        listView.adapter = adapter
        listView.setOnItemClickListener(object:AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // enRead changes only after the server confirms the read. A failed request leaves
                // the row looking unread.
                val item = parent.adapter.getItem(position) as SystemMessage
                CommonApi.api.systemMessageRead(item.id).nextOnMain {
                    // getItem returns the same object held in messages, so changing it here
                    // recolours the row on the next notify.
                    item.enRead = true
                    adapter.notifyDataSetChanged()
                    RxBus2.getDefault().post(SystemMessageEvent())
                }
            }
        })
        pullable.postDelayed({ pullable.isRefreshing = true }, 500)
    }

    private fun data() {
        // Post-increment: this request uses the current page and later loads ask for the next one,
        // even before this response arrives. After a refresh, page 0 is requested, then 1, 2, and
        // so on. A failed request puts its page back, so the next load asks for it again.
        val index = pageIndex++
        CommonApi.api.systemMessage(index)
                .nextOnMain {
                    // A page 0 response replaces the whole list, and later pages append to it. For
                    // example, after a refresh, page 0 with 20 items leaves 20 rows, and a
                    // following page 1 with 20 items leaves 40.
                    if (index == 0) messages.clear()
                    it.result?.let { messages.addAll(it) }
                    adapter.notifyDataSetChanged()
                    // When the response has no page info, load-more is turned off.
                    pullable.isLoadMoreEnabled = it.page?.hasMore ?: false
                    pullable.isRefreshing = false
                    pullable.isLoadingMore = false
                }.error {
                    pageIndex = index
                    toastex(it)
                    pullable.isRefreshing = false
                    pullable.isLoadingMore = false
                }
    }
}
