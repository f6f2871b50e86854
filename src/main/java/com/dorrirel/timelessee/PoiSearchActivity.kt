/*
 * Lets the user type a keyword, looks it up as AMap input tips limited to the current city, and
 * returns the picked place to the caller as an activity result. The city code comes from the
 * application's last known location at startup and from LocatedEvent posts on the bus afterwards.
 * A search from the keyboard or from a recent-keyword chip goes through doSearch. doSearch stores
 * the keyword, swaps the recent list for the result list and fires the asynchronous query, whose
 * callback refills poiItems, the list the result adapter is bound to.
 */
package com.dorrirel.timelessee

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.inputmethod.EditorInfo
import com.amap.api.location.AMapLocation
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.dylan.common.rx.RxBus2
import com.dylan.uiparts.recyclerview.AutoWrapLayoutManager
import com.dylan.uiparts.recyclerview.RecyclerViewDivider
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.LocatedEvent
import com.dorrirel.dynkotlins.extensions.readPref
import com.dorrirel.dynkotlins.extensions.savePref
import com.dorrirel.dynkotlins.extensions.set_click
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_home_search.*
import org.jetbrains.anko.onClick

class PoiSearchActivity : BaseActivity() {

    /**
     * Built in result() over poiItems, so the tip callback only has to change that list and
     * notify.
     */
    private var adapter: RecyclerAdapter<Tip>? = null
    /**
     * Passed to each tips query and stays null until a location arrives, either cached at start or
     * through the bus.
     */
    private var cityCode: String? = null
    /**
     * Last submitted keyword; poi() does nothing while it is blank.
     */
    private var searchFilter = ""
    private val poiItems = mutableListOf<Tip>()
    private var pageIndex = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_search)
        setAutoHideSoftInput(BaseActivity.AutoHideSoftInputMode.WhenClick)
        bus()
        ui()
        recently()
        result()

        // The bus is registered before this, so a location delivered later still updates the city;
        // this line covers a location that is already known.
        com.dorrirel.core.Application.application.location?.let { located(it) }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun bus() {
        disposable = RxBus2.getDefault().register(LocatedEvent::class.java, Consumer<LocatedEvent> { located(it.location) })
    }

    private fun located(location: AMapLocation) {
        cityCode = location.cityCode
        city.text = location.city
    }

    private fun ui() {
        cancel.onClick { finish() }
        rootView?.onClick { finish() }
        keyword.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val keyword = this.keyword.text.toString().trim()
                if (!keyword.isBlank()) {
                    doSearch(keyword)
                }
            }
            // Returning false leaves the action to the editor's default handling as well.
            false
        }
    }

    private fun recently() {
        // Keywords are stored as one newline-joined string under this key, so splitting recovers
        // them in saved order.
        val list = readPref(this, "Rencently.Search")?.split("\n")
        recently.setLayoutManager(AutoWrapLayoutManager())
        recently.setAdapter(RecyclerAdapter(R.layout.listitem_search_rencently, list) { v,p,t->
            v.set_text(R.id.text, t)
            // Tapping a chip reruns that keyword as a fresh search.
            v.set_click({ doSearch(t) }, R.id.text)
        })
    }

    private fun result() {
        resultView.setHasFixedSize(true)
        resultView.setLayoutManager(LinearLayoutManager(this))
        resultView.addItemDecoration(RecyclerViewDivider().setColor(0xFFEEEEEE.toInt()).setSize(1))
        adapter = RecyclerAdapter(R.layout.listitem_search_poi, poiItems) { v,p,t->
            v.set_text(com.dorrirel.core.R.id.name, t.name?:"")
            v.set_text(R.id.detail, t.district + "-" + t.address)
            // Picking a row hands back the name, address, district, coordinates and poiID with
            // RESULT_OK, then closes. The callback in poi() drops tips without a poiID or point,
            // so these reads have data.
            v.onClick {
                val data = Intent()
                data.putExtra("title", t.name)
                data.putExtra("address", t.address)
                data.putExtra("city", t.district)
                data.putExtra("latitude", t.point.latitude)
                data.putExtra("longitude", t.point.longitude)
                data.putExtra("poiId", t.poiID)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
        resultView.setAdapter(adapter)
    }

    fun doSearch(keyword: String) {
        this.keyword.setText(keyword)
        saveRecently(keyword)
        recently.visibility = View.GONE
        resultView.visibility = View.VISIBLE
        this.searchFilter = keyword
        this.pageIndex = 1
        // Clearing here empties the screen at once. The callback clears again before filling, so
        // each reply shows only its own tips.
        poiItems.clear()
        poi()
    }

    private fun saveRecently(keyword: String) {
        // Converting to a set drops repeats: searching "cafe" twice keeps one entry, still at its
        // first position.
        var recently = readPref(this, "Rencently.Search")?.split("\n")?.toMutableSet() ?: mutableSetOf()
        recently.add(keyword)
        savePref(this, "Rencently.Search", recently.joinToString("\n"))
    }

    private fun poi() {
        if (searchFilter.isNotBlank()) {
            val inputquery = InputtipsQuery(searchFilter, cityCode)
            inputquery.cityLimit = true//限制在当前城市
            val inputTips = Inputtips(this, inputquery)
            inputTips.setInputtipsListener(object: Inputtips.InputtipsListener {
                override fun onGetInputtips(result: MutableList<Tip>?, rCode: Int) {
                    poiItems.clear()
                    result?.filter { it.poiID != null && !it.poiID.isBlank() && it.point != null }?.forEach { poiItems.add(it) }
                    adapter?.notifyDataSetChanged()
                }
            })
            inputTips.requestInputtipsAsyn();
        }
    }
}
