/*
 * Shows one place on an AMap 2D map. The extras give the marker position, its title and the
 * address line, and the camera opens zoomed to 16 on it. Each activity lifecycle callback forwards
 * to the MapView's matching method, which the map needs in order to draw and to free its
 * resources.
 */
package com.dorrirel.core.ui

import android.os.Bundle
import android.widget.TextView
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.MarkerOptions
import com.dorrirel.core.R
import com.dorrirel.core.base.BaseActivity

/**
 * Shows the place of the extras "latitude" and "longitude" with a marker, and its "address".
 */
class MapDisplayActivity : BaseActivity() {
    private lateinit var mapView: MapView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_display)
        setTitle("约会地点", true)
        mapView = findViewById(R.id.mapView)
        // Must get the saved state before the map is used below.
        mapView.onCreate(savedInstanceState)
        val address = intent.getStringExtra("address")
        findViewById<TextView>(R.id.address).text = address
        // A missing coordinate defaults to 0.0.
        val place = LatLng(intent.getDoubleExtra("latitude", 0.0), intent.getDoubleExtra("longitude", 0.0))
        mapView.map.addMarker(MarkerOptions().position(place).title(address))
        mapView.map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 16f))
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The map is torn down before the activity's own onDestroy.
        mapView.onDestroy()
        super.onDestroy()
    }
}
