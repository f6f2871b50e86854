/*
 * Shows a paged list of followed leasers with pull-to-refresh and load-more. Both gestures call
 * data(), and a refresh first resets pageIndex to 0. data() requests one page and fills the
 * leasers list that the adapter is bound to. Page 0 replaces the list, later pages are appended,
 * and hasMore controls whether load-more stays enabled. Tapping a row opens DetailActivity for
 * that broker.
 */
package com.dorrirel.timelessee.self

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.model.FavorLeaser
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.leaser.DetailActivity
import jp.wasabeef.picasso.transformations.CropCircleTransformation
import kotlinx.android.synthetic.main.activity_self_favorite.*
import org.jetbrains.anko.onClick

class FavoriteActivity : BaseActivity() {
    /**
     * Next page to request, starting at 0. data() advances it and puts it back on failure.
     */
    private var pageIndex = 0
    /**
     * The adapter keeps this same list, so it is changed in place and never reassigned.
     */
    private val leasers = mutableListOf<FavorLeaser>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_self_favorite)
        setTitle("我的关注", true)
        ui()
    }

    private fun ui() {
        pullable.setOnLoadMoreListener { data() }
        // A refresh restarts from the first page, which also makes data() clear the list.
        pullable.setOnRefreshListener { pageIndex = 0; data() }
        pullable.isRefreshing = true
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Each row shows the nickname, the intro, and the avatar cropped to a circle, with
        // default_avatar used while loading.
        recyclerView.adapter = RecyclerAdapter(R.layout.listitem_favor_item, leasers,{ view, i, item ->
            view.set_text(R.id.nickname, item.brokerNickname)
            // A null intro shows as empty text rather than being passed through.
            view.set_text(R.id.intro, if (item.intro.isNullOrBlank()) "" else item.intro)
            Picasso.with(this)
                    .load(item.avatar)
                    .placeholder(R.drawable.default_avatar)
                    .transform(CropCircleTransformation())
                    .into(view.findViewById<ImageView>(R.id.avatar))
            // The broker id is passed as "leaserId", which is the key DetailActivity is given.
            view.onClick { Intent(this, DetailActivity::class.java).putExtra("leaserId", item.brokerId).start(this) }
        })
        pullable.postDelayed({ pullable.isRefreshing = true }, 500)
    }

    private fun data() {
        // index keeps the page this request fetches. pageIndex moves on at once, so the next
        // load-more asks for the following page; a failed request puts its page back.
        val index = pageIndex++
        LesseeApi.api.favorities(index).nextOnMain {
            // Only a first-page result replaces the list. Any later page, for example index 2, is
            // added after the items already shown.
            if (index == 0) leasers.clear()
            it.result?.let { leasers.addAll(it) }
            recyclerView.adapter.notifyDataSetChanged()
            // A missing page object or hasMore turns load-more off.
            pullable.isLoadMoreEnabled = it.page?.hasMore ?: false
            pullable.isRefreshing = false
            pullable.isLoadingMore = false
        }.error {
            // Resetting to the failed index means the next load-more asks for the same page again.
            pageIndex = index
            it.toastex()
            pullable.isRefreshing = false
            pullable.isLoadingMore = false
        }
    }
}
