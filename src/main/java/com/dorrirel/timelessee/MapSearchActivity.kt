/*
 * Lets the user pick a place by panning a map: each time the camera settles, its centre is
 * reverse-geocoded and the address is shown in the address view. Tapping that view returns
 * latitude, longitude and title to the caller, while cancel returns RESULT_CANCELED. A point
 * chosen in PoiSearchActivity (request 101) only moves the camera, which then triggers the same
 * reverse-geocode path. The user's own position comes from the shared Application location, both
 * cached and as later LocatedEvent bus events. Each event recentres the map and redraws a single
 * location marker. Every activity lifecycle call is passed on to the MapView.
 */
package com.dorrirel.timelessee

import android.content.Intent
import android.location.Location
import android.os.Bundle

import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.LocationSource
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.dylan.common.rx.RxBus2
import com.dylan.common.utils.Utility
import com.dylan.uiparts.activity.ActivityResult
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.LocatedEvent
import com.dorrirel.dynkotlins.extensions.activity
import com.dorrirel.dynkotlins.extensions.toastex

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_map_search.*

import org.jetbrains.anko.sdk15.listeners.onClick

class MapSearchActivity : BaseActivity(), AMap.OnCameraChangeListener, GeocodeSearch.OnGeocodeSearchListener {

    private var geocoderSearch: GeocodeSearch? = null
    /**
     * Null until the camera has settled at least once, so until then the address tap only shows a
     * toast.
     */
    private var latlonPoint: LatLonPoint? = null
    private var latlonTitle: String = ""
    private var mapLocationListener : LocationSource.OnLocationChangedListener? = null
    private var myLocation: Marker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_search)
        mapView.onCreate(savedInstanceState)
        setTitle("筛选", true)
        ui()
        map()
        // Asks for a fresh fix. The answer arrives through the LocatedEvent subscription below,
        // not as a return value.
        com.dorrirel.core.Application.application.relocate()
        disposable = RxBus2.getDefault().register(LocatedEvent::class.java, Consumer { t: LocatedEvent ->
            located(t.location)
        })
    }

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        Utility.hideSoftKeyboard(this)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    private fun ui() {
        searchPanel.onClick {
            activity(PoiSearchActivity::class.java, 101)
        }
        address.onClick {
            if (latlonPoint == null) {
                toastex("请选择地址！")
            } else {
                // The caller gets "latitude" and "longitude" as doubles plus "title". The title
                // may still be the fallback text if geocoding has not answered yet.
                setResult(RESULT_OK, Intent().putExtra("latitude", latlonPoint?.latitude).putExtra("longitude", latlonPoint?.longitude).putExtra("title", latlonTitle))
                finish()
            }
        }
        cancel.onClick {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    @ActivityResult(requestCode = 101)
    private fun onPoiPicked(data: Intent) {
        // Both extras are required. A zoom-15 camera move then fires onCameraChangeFinish, which
        // makes the picked point the current selection.
        if (data.hasExtra("latitude") && data.hasExtra("longitude")) {
            val latitude = data.getDoubleExtra("latitude", 0.0)
            val longitude = data.getDoubleExtra("longitude", 0.0)
            val cu = CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 15.0f)
            mapView.map.moveCamera(cu)
        }
    }

    private fun map() {
        with(mapView.map) {
            uiSettings.isZoomControlsEnabled = false
            uiSettings.isScaleControlsEnabled = false
            setOnCameraChangeListener(this@MapSearchActivity)
            geocoderSearch = GeocodeSearch(this@MapSearchActivity)
            geocoderSearch?.setOnGeocodeSearchListener(this@MapSearchActivity)
            // A cached location, if there is one, centres the map at once, without waiting for the
            // relocate request.
            com.dorrirel.core.Application.application.location?.let { located(it) }
        }
    }

    private fun located(location: Location) {
        // The marker is drawn from the Application's stored location, not from the location passed
        // here. The camera, by contrast, uses the passed location.
        addMyLocation()
        mapLocationListener?.onLocationChanged(location)
        val cu = CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 15.0f)
        mapView.map.moveCamera(cu)
    }

    private fun addMyLocation() {
        // With no stored location, no marker is added and any existing one is kept.
        val location = com.dorrirel.core.Application.application.location ?: return
        // The previous marker is removed first, so at most one location marker is on the map.
        myLocation?.let { it.remove() }
        myLocation = mapView.map.addMarker(MarkerOptions()
                .position(LatLng(location.latitude, location.longitude))
                .draggable(false)
                .anchor(0.5f, 1.0f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_my_location)))
    }

    override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
        // Any non-success code or a null result falls back to the unknown-address text. Either way
        // the view shows whatever title is stored.
        if (result != null && rCode == AMapException.CODE_AMAP_SUCCESS) {
            latlonTitle = "" + result.regeocodeAddress.formatAddress
        } else {
            latlonTitle = "未知地址"
        }
        address.setText(latlonTitle)
    }

    override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
    }

    override fun onCameraChange(cameraPosition: CameraPosition?) {
    }

    override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
        // The placeholder text and fallback title are set before the async query. A tap on the
        // address before the reply arrives then returns the new point with the fallback title,
        // never the previous address.
        cameraPosition?.let {
            address.setText("正在获取地址")
            latlonTitle = "未知地址"
            latlonPoint = LatLonPoint(it.target.latitude, it.target.longitude)
            val query = RegeocodeQuery(latlonPoint, 200.0f, GeocodeSearch.AMAP)// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
            geocoderSearch?.getFromLocationAsyn(query)
        }
    }
}
