/*
 * Shows a leaser's photos as a paged three-column grid and opens a full-screen gallery when a
 * photo is tapped. onActivityCreated reads the leaser id, then ui() attaches the adapter and asks
 * for the first page. refresh() restarts from page zero and loadmore() asks for the next page.
 * Every load goes through data(), which fills allPhotos in place; the adapter draws that same
 * list.
 */
package com.dorrirel.timelessee.leaser

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import com.dylan.uiparts.layout.LoadableLayout
import com.squareup.picasso.Picasso
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.api.widget.Widget
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseFragment
import com.dorrirel.core.model.PhotoItem
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.screenWidth
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.R
import kotlinx.android.synthetic.main.griditem_album.view.*
import kotlinx.android.synthetic.main.viewpager_leaser_detail_album.view.*
import org.jetbrains.anko.onClick

class AlbumFragment : BaseFragment<DetailActivity>() {
    /**
     * Stays 0 when the fragment has no "leaserId" argument.
     */
    private var leaserId = 0L
    /**
     * Holds the next page to request, not the last page loaded.
     */
    private var pageIndex = 0
    /**
     * Changed only in place, because the adapter keeps this list object and reads from it.
     */
    internal val allPhotos = mutableListOf<PhotoItem>()

    override fun getLayoutResId(): Int = R.layout.viewpager_leaser_detail_album
    override fun loadingConfig(): LoadableLayout.OnShowLoadingListener = object: LoadableLayout.OnShowLoadingListener {
        override fun onShowLoading(loading: View?) {
            loading?.findViewById<View>(R.id.dyn_loading_background)?.setBackgroundColor(0xfff2f2f2.toInt())
        }

        override fun getLoadingResId(): Int = R.layout.layout_loading
    }
    override fun loadable(): Boolean = true
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        leaserId = arguments?.getLong("leaserId", 0L) ?: 0L
        ui()
    }

    fun refresh() {
        pageIndex = 0
        data()
    }

    fun loadmore() {
        data()
    }

    private fun ui() {
        // Each image is resized to half the screen width, and the height of 0 keeps its aspect
        // ratio. onlyScaleDown leaves smaller images at their own size.
        val maxWidth = context.screenWidth() / 2
        view.recycleView.setNestedScrollingEnabled(false)
        view.recycleView.setAdapter(RecyclerAdapter<PhotoItem>(R.layout.griditem_album, allPhotos) { view, id, item ->
            Picasso.with(context).load(item.path)
                    .placeholder(R.drawable.default_avatar)
                    .resize(maxWidth, 0)
                    .onlyScaleDown()
                    .into(view.imageView)
            view.onClick {
                val images = ArrayList<String>()
                allPhotos.forEach { images.add(it.path) }
                // The gallery gets every loaded path and opens at the tapped photo. indexOf
                // returns the first equal entry, so if two entries are equal it opens at the
                // earlier one.
                Album.gallery(this@AlbumFragment)
                        .navigationAlpha(80)
                        .widget(Widget.newLightBuilder(context)
                                .statusBarColor(resources.getColor(R.color.colorPrimaryDark))
                                .toolBarColor(resources.getColor(R.color.colorPrimary))
                                .navigationBarColor(resources.getColor(R.color.colorPrimary))
                                .title("个人相册")
                                .build())
                        .checkedList(images)
                        .currentPosition(allPhotos.indexOf(item))
                        .checkable(false)
                        .start()
            }
        })
        view.recycleView.setLayoutManager(GridLayoutManager(context, 3))
        data()
    }

    private fun data() {
        // The page number is captured before the increment so each callback knows which page it
        // answers. A failed request puts its page back, so the next load asks for it again.
        val index = pageIndex++
        LesseeApi.api.leaserPhotos(leaserId, index)
                .nextOnMain {
                    // Page 0 clears the list before adding, so refresh replaces the grid instead
                    // of appending to it. A null result adds nothing but still refreshes the view.
                    if (index == 0) allPhotos.clear()
                    it.result?.let { allPhotos.addAll(it) }
                    view.recycleView?.adapter?.notifyDataSetChanged()
                    loadable?.dismissLoading()
                }
                .error {
                    pageIndex = index
                    loadable?.dismissLoading()
                    // A failed first page leaves the grid empty, while a failed later page keeps
                    // the photos already shown.
                    if (index == 0) allPhotos.clear()
                    view.recycleView?.adapter?.notifyDataSetChanged()
                }
    }

}
