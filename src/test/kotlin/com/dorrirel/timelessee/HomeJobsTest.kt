/*
 * Drives the home, filter and place-picking screens against the backend that AppTest starts,
 * checking map markers, the distance-ordered list, saved filters and recent searches, plus two
 * rules checked without the network: marker grouping and ApiPage.hasMore. Most tests log a
 * customer in and set a fixed location with here() before launching, then run the main looper
 * through until or waitFor while the app's requests answer. A screen that another one starts is
 * launched by hand from the recorded intent, and its result is handed back with receiveResult,
 * because Robolectric only records started activities. Helpers read the map's on-screen markers
 * and the adapters' items, not drawn pixels.
 */
package com.dorrirel.timelessee

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.amap.api.maps2d.MapView
import com.amap.api.location.AMapLocation
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.AMapUtils
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.LatLngBounds
import com.amap.api.services.geocoder.RegeocodeAddress
import com.amap.api.services.geocoder.RegeocodeResult
import com.dorrirel.core.bus.LocatedEvent
import com.dorrirel.core.model.ApiPage
import com.dorrirel.core.model.Leaser
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.dynkotlins.extensions.readPref
import com.dorrirel.timelessee.home.FilterActivity
import com.dorrirel.timelessee.home.HomeActivity
import com.dorrirel.timelessee.home.RefreshMapAction
import com.dylan.common.rx.RxBus2
import com.dylan.dyn3rdparts.pickerview.PickerView
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.activity_home_filter.*
import kotlinx.android.synthetic.main.activity_home_search.*
import kotlinx.android.synthetic.main.activity_map_search.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeJobsTest : AppTest() {
    private fun here() {
        // Sets the location directly, with no fix from a location client; the own-position marker
        // and the camera centres in homeMap use these same coordinates.
        app.location = AMapLocation("test").apply { latitude = 30.2741; longitude = 120.1551 }
    }

    /**
     * Polls like until, but a timeout's AssertionError is caught and replaced by an equality
     * assertion, so a failure reports the expected and actual values instead of "timed out".
     */
    private fun <T> waitFor(expected: T, actual: () -> T) =
            try { until { actual() == expected } } catch (e: AssertionError) { assertEquals(expected, actual()) }

    private val HomeActivity.map: AMap get() = findViewById<MapView>(R.id.mapView).map

    /**
     * Markers with no Leaser object, such as the own-position one, are dropped by mapNotNull; a
     * group marker is named by its neighbors' nicknames joined with "+", a single one by its
     * nickname, e.g. "小雨+阿杰". Sorting makes the list independent of drawing order.
     */
    private fun HomeActivity.shown() = map.mapScreenMarkers.mapNotNull { it.`object` as Leaser? }
            .map { l -> l.neighbors?.joinToString("+") { it.nickname } ?: l.nickname }.sorted()

    /**
     * The cast assumes a RecyclerAdapter of Leaser; items!! throws if the adapter holds no list
     * yet.
     */
    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.names() = (adapter as RecyclerAdapter<Leaser>).items!!.map { it.nickname }

    /**
     * A view holder exists only once the RecyclerView has bound that position, so this waits for
     * it before returning the row's view.
     */
    private fun RecyclerView.row(position: Int): View {
        until { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * A down and an up at the same point, 50 ms apart, go through dispatchTouchEvent so the map's
     * own touch handling picks the marker under (x, y).
     */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * One drag gesture from y = 200 upward; step takes an item as 16 scaled pixels times 2.2, so
     * with scaledDensity 1 a step is 35.2 px and a drag of 4 items ends at y = 59.2.
     */
    private fun drag(picker: PickerView, items: Int) {
        val step = 16 * picker.resources.displayMetrics.scaledDensity * 2.2f
        val t = SystemClock.uptimeMillis()
        picker.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 200f, 0))
        picker.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10f, 200f - items * step, 0))
        picker.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10f, 200f - items * step, 0))
    }

    // Job 7: the leasers in the visible bounds, grouped when near, the group's dialog, the activity panel.
    @Test
    fun homeMap() {
        // Only 小雨 lies inside the bounds first shown around the location set here.
        customer(); here()
        val home = launch(HomeActivity::class.java)
        waitFor(listOf("小雨")) { home.shown() }
        // The own-position marker carries no Leaser object and sits exactly at the location from
        // here().
        assertTrue(home.map.mapScreenMarkers.any { it.`object` == null && it.position == LatLng(30.2741, 120.1551) })
        // Zooming out to level 10 widens the visible bounds, so more leasers load, and 小雨 and 阿杰
        // end up close enough to share one group marker.
        home.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(30.2741, 120.1551), 10f))
        waitFor(listOf("Mia", "安安", "小雨+阿杰", "糖糖", "老周")) { System.gc(); home.shown() }
        // A group is recognised by its Leaser having neighbors set; single markers leave it null.
        val group = home.map.mapScreenMarkers.first { (it.`object` as Leaser?)?.neighbors != null }
        // The marker's geographic position is turned into screen pixels so that the tap lands on
        // it.
        val point = home.map.projection.toScreenLocation(group.position)
        tap(home.findViewById(R.id.mapView), point.x.toFloat(), point.y.toFloat())
        // Tapping a group opens a dialog listing its members, in the group's order, instead of
        // starting a screen.
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val neighbors = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.neighbors)
        assertEquals(listOf("小雨", "阿杰"), neighbors.names())
        neighbors.row(1).performClick()
        // The second member, 阿杰, starts a screen that receives leaserId 2.
        assertEquals(2L, started(home)!!.getLongExtra("leaserId", 0))
        home.findViewById<View>(R.id.activity).performClick()
        assertEquals(View.VISIBLE, home.activityPanel.visibility)
        // Row 1 is clicked next, so the wait needs at least two activity entries.
        until { (home.activities.adapter?.itemCount ?: 0) > 1 }
        home.activities.row(1).performClick()
        // Choosing that activity narrows the markers to the three listed and records activityId 1
        // on the screen.
        waitFor(listOf("安安", "小雨", "老周")) { home.shown() }
        assertEquals(1L, home.activityId)
    }

    // Job 8: the list by distance (loaded again at the first fix), and the nickname search.
    @Test
    fun homeList() {
        // No here() yet, so the first list load happens before any location is known.
        customer()
        val home = launch(HomeActivity::class.java)
        home.mode.performClick()
        assertEquals(View.VISIBLE, home.listPanel.visibility)
        until { home.recyclerView.adapter.itemCount == 6 }
        here()
        // Posting LocatedEvent on RxBus2 stands for the first fix; the list loads again and row 0
        // then shows 0.0km, i.e. distances are measured from here(), with 小雨 nearest.
        RxBus2.getDefault().post(LocatedEvent(app.location!!))
        until { home.recyclerView.row(0).findViewById<TextView>(com.dorrirel.core.R.id.distance).text.toString() == "0.0km" }
        assertEquals("小雨", home.recyclerView.names().first())
        home.findViewById<EditText>(R.id.keyword).setText("mia")
        // The search runs on the IME search action; lower-case "mia" still finds "Mia".
        home.findViewById<EditText>(R.id.keyword).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor(listOf("Mia")) { home.recyclerView.names() }
        home.recyclerView.row(0).performClick()
        // Mia's row starts a screen with leaserId 5.
        assertEquals(5L, started(home)!!.getLongExtra("leaserId", 0))
        // Switching to the list is written to the "Filter" preferences as "isList" = "yes".
        assertEquals("yes", readPref(app, "isList", "Filter"))
    }

    // Job 9 and its rule: the filter chosen, applied to the home list, saved and read back by both screens.
    @Test
    fun filter() {
        customer(); here()
        val home = launch(HomeActivity::class.java)
        home.mode.performClick()
        until { home.recyclerView.adapter.itemCount == 6 }
        home.filter.performClick()
        // The filter screen is launched from a copy of the recorded request, so its result can be
        // returned against that same request.
        val request = started(home)!!
        val filter = launch(FilterActivity::class.java, Intent(request))
        // With nothing saved yet, "all" is the checked gender.
        assertTrue(filter.all.isChecked)
        filter.female.performClick()
        filter.areaPanel.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Province moves 4 rows and district 1 row; the city is left alone, and OK writes the
        // joined area text.
        drag(dialog.findViewById(R.id.province), 4)
        drag(dialog.findViewById(R.id.district), 1)
        dialog.findViewById<View>(R.id.ok).performClick()
        assertEquals("浙江省杭州市西湖区", filter.area.text.toString())
        // Only the price range is set; age stays at its default of 18 to 35, which is read back
        // below.
        filter.price.setCurrentRange(100f, 180f)
        filter.submit.performClick()
        assertTrue(filter.isFinishing)
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        // Of the six leasers, only 小雨 passes the female, area and price filter.
        waitFor(listOf("小雨")) { home.recyclerView.names() }

        // Launched without the request intent, this second filter screen can only show what was
        // saved.
        val again = launch(FilterActivity::class.java)
        assertTrue(again.female.isChecked)
        assertEquals("浙江省杭州市西湖区", again.area.text.toString())
        assertEquals(listOf(100f, 180f, 18f, 35f), listOf(again.price.minValue, again.price.maxValue, again.age.minValue, again.age.maxValue))
        // A new home screen applies the saved filter on its first load as well.
        val next = launch(HomeActivity::class.java)
        until { next.recyclerView.adapter.itemCount > 0 }
        assertEquals(listOf("小雨"), next.recyclerView.names())
    }

    // Job 10: a place picked on the map (or from the keyword search) returns to the home screen; recent searches kept.
    @Test
    fun pickPlace() {
        customer(); here()
        val home = launch(HomeActivity::class.java)
        home.place.performClick()
        val request = started(home)!!
        val search = launch(MapSearchActivity::class.java, Intent(request))
        // The map search screen's address line settles on this text before a place is chosen; the
        // same text is waited for again after the POI arrives.
        until { search.address.text.toString() == "未知地址" }
        search.searchPanel.performClick()
        val poiRequest = started(search)!!
        val poi = launch(PoiSearchActivity::class.java, Intent(poiRequest))
        // In the search bar the keyword field must take more width than the cancel button.
        assertTrue(poi.findViewById<EditText>(R.id.keyword).width > poi.findViewById<View>(R.id.cancel).width)
        poi.findViewById<EditText>(R.id.keyword).setText("西湖")
        poi.findViewById<EditText>(R.id.keyword).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(View.VISIBLE, poi.resultView.visibility)
        val recent = launch(PoiSearchActivity::class.java)
        // A second POI screen lists the keyword among recent searches, so the search was saved
        // when it ran.
        assertEquals(listOf("西湖"), (recent.recently.adapter as RecyclerAdapter<*>).items)
        // Hands the map search screen a POI as if chosen on the POI screen.
        shadowOf(search).receiveResult(poiRequest, Activity.RESULT_OK, Intent().putExtra("title", "西湖")
                .putExtra("latitude", 30.2590).putExtra("longitude", 120.1300))
        until { search.address.text.toString() == "未知地址" }
        // The reverse-geocode callback is called directly with a formatted address, so no geocoder
        // runs.
        search.onRegeocodeSearched(RegeocodeResult(null, RegeocodeAddress().apply { formatAddress = "杭州市西湖区北山街" }), 1000)
        // Tapping the address returns the picked coordinates; the tolerance 1e-4 absorbs rounding.
        search.address.performClick()
        val result = shadowOf(search).resultIntent
        assertEquals(30.2590, result.getDoubleExtra("latitude", 0.0), 1e-4)
        assertEquals(120.1300, result.getDoubleExtra("longitude", 0.0), 1e-4)
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, result)
        // Home shows the address as the place, draws a marker titled with it, and zooms to 15.
        assertEquals("杭州市西湖区北山街", home.place.text.toString())
        assertTrue(home.map.mapScreenMarkers.any { it.title == "杭州市西湖区北山街" })
        assertEquals(15f, home.map.cameraPosition.zoom)
    }

    // Rule: leasers closer than 1/20 of the bounds' diagonal join the first marker near them, its group listing it first;
    // markers are drawn by group size, largest last.
    @Test
    fun grouping() {
        // No customer is logged in: the grouping is run directly on leasers built here.
        val home = launch(HomeActivity::class.java)
        home.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(30.05, 120.05), 12f))
        val bounds = LatLngBounds(LatLng(30.0, 120.0), LatLng(30.1, 120.1))
        // The bounds' diagonal over 20 is the grouping distance in metres; metre converts one
        // metre to degrees of latitude, so each leaser sits north of the centre by a multiple of
        // that distance.
        val threshold = AMapUtils.calculateLineDistance(bounds.northeast, bounds.southwest) / 20
        val metre = 1 / 111195.0
        fun at(id: Long, north: Double) = Leaser(id, "L$id", latitude = 30.05 + north * threshold * metre, longitude = 120.05)
        // Offsets in grouping distances: b is 0.9 from a and joins it; c is 1.5 from a, so it
        // starts a group; d is 0.7 from c and joins c; e is 1.8 from d and stays alone.
        val a = at(1, 0.0); val b = at(2, 0.9); val c = at(3, 1.5); val d = at(4, 2.2); val e = at(5, 4.0)
        home.mapLeasers = listOf(a, b, c, d, e)
        // The action runs directly with fixed bounds, so the camera's own bounds play no part.
        RefreshMapAction(home, bounds).invoke(home.mapLeasers)
        assertEquals(listOf(a, b), a.neighbors)
        assertEquals(listOf(c, d), c.neighbors)
        assertEquals(null, e.neighbors)
        val markers = home.map.mapScreenMarkers.map { it.`object` }
        assertEquals(3, markers.size)
        // Three markers remain (a's group, c's group and e); e, a group of one, is drawn first.
        assertEquals(e, markers.first())
    }

    // Rule: ApiPage.hasMore (zero-based pageIndex).
    @Test
    fun hasMore() {
        // Index 1 of three pages for 50 items at 20 each has more; index 2 is the last; an empty
        // result and a single page have none.
        assertTrue(ApiPage(1, 20, 3, 50).hasMore)
        assertFalse(ApiPage(2, 20, 3, 50).hasMore)
        assertFalse(ApiPage(0, 20, 0, 0).hasMore)
        assertFalse(ApiPage(0, 20, 1, 6).hasMore)
    }
}
