package com.dorrirel.timelessee.home

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.amap.api.location.AMapLocation
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.LatLng
import com.dorrirel.core.model.Leaser
import com.dorrirel.timelessee.AppTest
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.user.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeActivityTest : AppTest() {
    private fun MapView.leasers() = map.mapScreenMarkers.mapNotNull { it.`object` as Leaser? }

    @Test fun mapGroupsTheLeasersInViewAndAnActivityNarrowsThem() {
        customer()
        val home = launch(HomeActivity::class.java)
        val map = home.findViewById<MapView>(R.id.mapView)
        until { home.findViewById<TextView>(R.id.nickname).text.toString() == "Tester" }
        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(30.25, 120.18), 10f))
        // Six leasers in view; the two within a twentieth of the diagonal share one marker.
        until { map.leasers().sumBy { it.neighbors?.size ?: 1 } == 6 }
        assertEquals(5, map.leasers().size)
        assertEquals(2, map.leasers().single { it.neighbors != null }.neighbors!!.size)

        // Tapping the grouped marker opens the neighbours dialog with both of them.
        val grouped = map.map.mapScreenMarkers.single { (it.`object` as Leaser?)?.neighbors != null }
        val point = map.map.projection.toScreenLocation(grouped.position)
        val time = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x.toFloat(), point.y - 5f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x.toFloat(), point.y - 5f, 0))
        until { ShadowDialog.getLatestDialog() != null }
        assertEquals(2, ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.neighbors).adapter!!.itemCount)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.neighborBack).performClick()

        home.findViewById<View>(R.id.activity).performClick()
        val activities = home.findViewById<RecyclerView>(R.id.activities)
        until { home.findViewById<View>(R.id.activityPanel).visibility == View.VISIBLE && activities.findViewHolderForAdapterPosition(4) != null }
        activities.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        assertEquals(4L, home.activityId)
        until { map.leasers().isNotEmpty() && map.leasers().all { l -> l.activities!!.any { it.id == 4L } } }
        until { home.findViewById<View>(R.id.activityPanel).visibility == View.GONE }
    }

    @Test fun listShowsTheNearestFirstAndSearchesAndFilters() {
        customer()
        app.location = AMapLocation("test").apply { latitude = 30.27; longitude = 120.16 }
        val home = launch(HomeActivity::class.java)
        home.findViewById<View>(R.id.mode).performClick()
        assertEquals("yes", home.getSharedPreferences("Filter", 0).getString("isList", null))
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        until { list.adapter!!.itemCount == 6 }

        val keyword = home.findViewById<EditText>(R.id.keyword)
        keyword.setText("小雨")
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        until { list.adapter!!.itemCount == 1 }

        keyword.setText("")
        home.findViewById<View>(R.id.filter).performClick()
        shadowOf(home).receiveResult(started(home), Activity.RESULT_OK, Intent().putExtra("gender", "female")
                .putExtra("minAge", 18).putExtra("maxAge", 40).putExtra("minPrice", 100).putExtra("maxPrice", 600))
        until { list.adapter!!.itemCount == 3 }
        until { list.findViewHolderForAdapterPosition(0) != null }
        // Nearest first: 小雨 is 0.5 km from the position.
        assertEquals("小雨", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.name).text.toString())
    }

    @Test fun anExpiredLoginReturnsToWelcome() {
        app.userToken = "expired"
        val home = launch(HomeActivity::class.java)
        until { home.isFinishing }
        assertEquals(WelcomeActivity::class.java.name, started(home)!!.component!!.className)
    }
}
