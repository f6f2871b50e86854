/*
 * Runs the home screen. A map's camera drives loads of the leasers within its visible bounds, and
 * a switchable list pages leasers while passing the current fix. The filter fields come from the
 * "Filter" prefs at start and from FilterActivity's result later. Together with activityId and the
 * keyword, they feed both LeaserApi queries. Bus events log out, reload the user, apply new fixes
 * and refresh the unread count. mapLoads and mapLeasers keep markers to the newest map load, and
 * avatars are added through addMarker as they arrive.
 */
package com.dorrirel.timelessee.home

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.amap.api.location.AMapLocation
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.AMapUtils
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.dylan.common.rx.RxBus2
import com.dylan.uiparts.activity.ActivityResult
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import com.dorrirel.core.api.CommonApi
import com.dorrirel.core.api.LeaserApi
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.bus.LocatedEvent
import com.dorrirel.core.bus.LogoutEvent
import com.dorrirel.core.bus.SystemMessageEvent
import com.dorrirel.core.bus.UserInfoChanged
import com.dorrirel.core.enums.Gender
import com.dorrirel.core.im.ImSearchActivity
import com.dorrirel.core.model.ActivityItem
import com.dorrirel.core.model.Leaser
import com.dorrirel.core.model.UserInfo
import com.dorrirel.core.ui.SystemMessageActivity
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.readPref
import com.dorrirel.dynkotlins.extensions.savePref
import com.dorrirel.dynkotlins.extensions.showDialog
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.text
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.Application
import com.dorrirel.timelessee.MapSearchActivity
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.im.MessagesActivity
import com.dorrirel.timelessee.invite.RequestActivity
import com.dorrirel.timelessee.leaser.DetailActivity
import com.dorrirel.timelessee.order.OrderListActivity
import com.dorrirel.timelessee.self.AlbumActivity
import com.dorrirel.timelessee.self.FavoriteActivity
import com.dorrirel.timelessee.self.ModifyActivity
import com.dorrirel.timelessee.self.SettingActivity
import com.dorrirel.timelessee.self.ShareActivity
import com.dorrirel.timelessee.self.WalletActivity
import com.dorrirel.timelessee.user.WelcomeActivity
import io.reactivex.functions.Consumer
import jp.wasabeef.picasso.transformations.CropCircleTransformation
import kotlinx.android.synthetic.main.activity_home.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.onClick

/**
 * The home screen: leasers nearby on the map, or in a list, for the chosen filter and activity,
 * and the entries to the other screens.
 */
class HomeActivity : BaseActivity(), AMap.OnCameraChangeListener {
    /**
     * 0 stands for the entry at the head of the activity grid and is sent as null to both queries.
     */
    var activityId: Long = 0L
    /**
     * Marker avatar size in pixels, worked out on first use because dip needs the activity's
     * resources.
     */
    val markerSize by lazy { dip(40) }
    /**
     * The fallback avatar, cut into a circle once on first use.
     */
    val defaultAvatar: Bitmap by lazy { circle(ContextCompat.getDrawable(this, R.drawable.default_avatar)!!) }
    /**
     * Read from the application on each access, so it gives whatever fix the application holds
     * now.
     */
    val currentLocation: AMapLocation? get() = Application.application.location
    /**
     * Null until the first fix is drawn; located uses this to tell the first fix from later ones.
     */
    private var myLocation: Marker? = null
    private var poi: LatLng? = null
    private var poiTitle: String? = null
    /**
     * Starts from the saved pref; the mode button flips it and saves it.
     */
    private var isList = false
    /**
     * The list adapter holds this list by reference, so it is cleared and filled in place, never
     * replaced.
     */
    private val leasers = mutableListOf<Leaser>()
    /** The leasers of the last map load, which keep their markers' avatar targets. */
    var mapLeasers: List<Leaser>? = null
    /**
     * Counts map loads. Each request captures its number, and only the one equal to the latest
     * count is shown.
     */
    private var mapLoads = 0
    /**
     * The page the next data() call asks for; data() moves it on as it sends.
     */
    private var pageIndex = 0
    /**
     * Set from the last page's flag and cleared before a page request, so scrolling sends at most
     * one page request at a time.
     */
    private var hasMore = false
    private var gender: Gender? = null
    private var minAge: Int? = null
    private var maxAge: Int? = null
    private var minPrice: Int? = null
    private var maxPrice: Int? = null
    private var province: String? = null
    private var city: String? = null
    private var district: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewNoTitlebar(R.layout.activity_home)
        // The map gets the saved state before any call on it, which map() makes below.
        mapView.onCreate(savedInstanceState)
        // Prefs in the "Filter" file come back as strings, which filter parses.
        filter { readPref(it, "Filter") }
        // Anything other than "yes", including no saved value, starts in map mode.
        isList = "yes" == readPref("isList", "Filter")
        ui()
        bus()
        // A user handed over by the previous screen shows at once; userInfo() then loads it again
        // from the server.
        intent.getStringExtra("userInfo")?.let { showUser(Gson().fromJson(it, UserInfo::class.java)) }
        userInfo()
        map()
        // The first load waits for the layout, which gives the map its visible bounds.
        mapView.post { mode() }
    }

    override fun onDestroy() {
        // The map is destroyed before BaseActivity's teardown releases the bus registrations.
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        // Paused before the superclass, the reverse of onResume's order.
        mapView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // The unread count is refreshed each time the screen comes back, since the user may have
        // read messages elsewhere.
        systemMessageCount()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    private fun ui() {
        // One hide action shared by the panel's click listener and the grid's binder.
        val hideActivities = HideActivitiesAction(this)
        activities.layoutManager = GridLayoutManager(this, 4)
        // The activity list arrives through a callback; the grid puts an entry with id 0 ahead of
        // the loaded items.
        Application.application.activites {
            activities.adapter = RecyclerAdapter(R.layout.listitem_home_activity, listOf(ActivityItem(0L, "全部")) + it, ActivityBinder(this, dip(48), dip(48), hideActivities))
        }
        activityPanel.onClick(HideActivitiesListener(hideActivities))
        // Tapping the entry only shows the panel; closing it goes through the shared hide action.
        findViewById<View>(R.id.activity).onClick { activityPanel.visibility = View.VISIBLE }
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter shares leasers, so data() only has to notify after changing the list.
        recyclerView.adapter = RecyclerAdapter(R.layout.listitem_home_leaser, leasers, LeaserItemBinder(this))
        // The next page loads once the last row shows.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false at the bottom. hasMore is cleared first, so
                // further scroll events don't ask for the same page again before it returns.
                if (hasMore && !view.canScrollVertically(1)) { hasMore = false; data() }
            }
        })
        // A keyword search restarts at page 0, which data() treats as replacing the list.
        keyword.setOnEditorActionListener(KeywordSearchListener { pageIndex = 0; data() })
        mode.onClick {
            isList = !isList
            // Saved in the same "Filter" file read at start, so the mode is kept across restarts.
            savePref("isList", if (isList) "yes" else "no", "Filter")
            mode()
        }
        // Request codes 101 and 102 match the @ActivityResult methods onFiltered and
        // onPlacePicked.
        filter.onClick { startActivityForResult(Intent(this, FilterActivity::class.java), 101) }
        place.onClick { startActivityForResult(Intent(this, MapSearchActivity::class.java), 102) }
        avatar.onClick { open(ModifyActivity::class.java) }
        nickname.onClick { open(ModifyActivity::class.java) }
        orders.onClick { open(OrderListActivity::class.java) }
        messages.onClick { open(MessagesActivity::class.java) }
        systemMessages.onClick { open(SystemMessageActivity::class.java) }
        album.onClick { open(AlbumActivity::class.java) }
        wallet.onClick { open(WalletActivity::class.java) }
        favorites.onClick { open(FavoriteActivity::class.java) }
        share.onClick { open(ShareActivity::class.java) }
        settings.onClick { open(SettingActivity::class.java) }
        publish.onClick { open(RequestActivity::class.java) }
        broker.onClick { open(BrokerActivity::class.java) }
        chatSearch.onClick { open(ImSearchActivity::class.java) }
    }

    private fun open(cls: Class<out Activity>) = startActivity(Intent(this, cls))

    private fun bus() {
        // Each register call takes the current compositeDisposable and returns the one to keep.
        // All four registrations therefore end up in the value BaseActivity unregisters on
        // destroy.
        compositeDisposable = RxBus2.getDefault().register(LogoutEvent::class.java, Consumer {
            // An expired token (-5) logs out as the settings' logout does.
            Application.application.userToken = null
            Application.application.imService.disconnect()
            // NEW_TASK with CLEAR_TASK drops every screen in the task, so back from the welcome
            // screen can't return here.
            Intent(this, WelcomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK).start(this)
            finish()
        }, compositeDisposable)
        compositeDisposable = RxBus2.getDefault().register(UserInfoChanged::class.java, Consumer { userInfo() }, compositeDisposable)
        // A fix from the bus takes the same path as the one known at start.
        compositeDisposable = RxBus2.getDefault().register(LocatedEvent::class.java, Consumer { located(it.location) }, compositeDisposable)
        compositeDisposable = RxBus2.getDefault().register(SystemMessageEvent::class.java, Consumer { systemMessageCount() }, compositeDisposable)
    }

    /** The unread system messages, shown on their entry. */
    private fun systemMessageCount() {
        CommonApi.api.systemMessageCount().nextOnMain {
            // A null count is treated as 0, which shows the plain label.
            systemMessages.text = if ((it ?: 0) > 0) getString(R.string.system_messages_unread, it) else getString(R.string.system_messages)
        }
    }

    private fun userInfo() {
        // Errors go to UserInfoErrorHandler; the screen keeps whatever user it showed.
        LesseeApi.api.info().nextOnMain { showUser(it) }.error(UserInfoErrorHandler)
    }

    private fun showUser(user: UserInfo?) {
        nickname.text = user?.nickname
        // Cropped to a circle, with default_avatar shown while the image loads.
        Picasso.with(this).load(user?.avatar).placeholder(R.drawable.default_avatar).transform(CropCircleTransformation()).into(avatar)
    }

    private fun map() {
        mapView.map.uiSettings.isZoomControlsEnabled = false
        mapView.map.setOnCameraChangeListener(this)
        // Markers without a Leaser object, such as the own-location and place markers, return
        // false and leave the map's default handling in place.
        mapView.map.setOnMarkerClickListener { marker ->
            val leaser = marker.`object` as Leaser? ?: return@setOnMarkerClickListener false
            // A leaser with neighbors opens a dialog built from them; any other opens its detail,
            // along with the current coordinates.
            if (leaser.neighbors != null) showDialog(R.layout.dialog_neighbors, NeighborsDialogListener(this, leaser))
            else Intent(this, DetailActivity::class.java)
                    .putExtra("leaserId", leaser.id)
                    .putExtra("latitude", currentLocation?.latitude)
                    .putExtra("longitude", currentLocation?.longitude)
                    .start(this)
            // Returning true consumes the click, so the map's own marker handling does not run.
            true
        }
        // A fix already known when the screen opens is applied now; later ones arrive as
        // LocatedEvent.
        currentLocation?.let { located(it) }
    }

    private fun located(location: AMapLocation) {
        // Read before addMyLocation, which sets myLocation.
        val first = myLocation == null
        addMyLocation()
        // Only the first fix moves the map, so later fixes don't take it away from where the user
        // moved it; the list, which the camera doesn't reload, loads again with distances.
        if (first) mapView.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 15.0f))
        if (first && isList) loadLeaser()
    }

    private fun mode() {
        mode.text = if (isList) "地图" else "列表"
        listPanel.visibility = if (isList) View.VISIBLE else View.GONE
        // Either mode reloads from scratch.
        loadLeaser()
    }

    /**
     * Reads the filter from FilterActivity's values: Int extras in its result, float strings in
     * its "Filter" prefs.
     */
    private fun filter(value: (String) -> Any?) {
        // A gender value that matches no enum name, or a missing one, leaves gender null, so it is
        // sent as null.
        gender = Gender.values().firstOrNull { it.name == value("gender")?.toString() }
        // Parsed through Float, so an Int extra 18 and a saved string "18.0" both give 18; a
        // missing or unparsable value gives null.
        minAge = value("minAge")?.toString()?.toFloatOrNull()?.toInt()
        maxAge = value("maxAge")?.toString()?.toFloatOrNull()?.toInt()
        minPrice = value("minPrice")?.toString()?.toFloatOrNull()?.toInt()
        maxPrice = value("maxPrice")?.toString()?.toFloatOrNull()?.toInt()
        province = value("province")?.toString()
        city = value("city")?.toString()
        district = value("district")?.toString()
    }

    @ActivityResult(requestCode = 101)
    private fun onFiltered(resultCode: Int, data: Intent) {
        // A cancelled filter keeps the current values and skips the reload.
        if (resultCode != RESULT_OK) return
        // Reads the result extras; a key that is absent gives null and clears that field.
        filter { data.extras?.get(it) }
        // Reloads in whichever mode is shown, with the new filter.
        loadLeaser()
    }

    @ActivityResult(requestCode = 102)
    private fun onPlacePicked(resultCode: Int, data: Intent) {
        if (resultCode != RESULT_OK) return
        // A missing coordinate defaults to 0.0.
        poi = LatLng(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0))
        poiTitle = data.getStringExtra("title")
        place.text = poiTitle
        addPoiLocation()
        mapView.map.moveCamera(CameraUpdateFactory.changeLatLng(poi))
    }

    /**
     * Reloads for the current filter and activity: the visible part of the map, or the first
     * page of the list.
     */
    fun loadLeaser() {
        // The list ignores the map bounds and restarts at page 0.
        if (isList) {
            pageIndex = 0
            data()
            return
        }
        // The bounds of what is visible now, which is why the first load waits for layout.
        val bound = mapView.map.projection.visibleRegion.latLngBounds
        val refresh = RefreshMapAction(this, bound)
        // For example, two quick camera moves make loads 1 and 2. If load 1 answers after load 2,
        // its load is 1 while mapLoads is 2, so it is dropped.
        val load = ++mapLoads
        // Longitudes go first, west then east, followed by latitudes, south then north.
        LeaserApi.api.inMap(if (activityId == 0L) null else activityId, gender, minAge, maxAge, minPrice, maxPrice, province, city, district,
                bound.southwest.longitude, bound.northeast.longitude, bound.southwest.latitude, bound.northeast.latitude).nextOnMain {
            // Only the latest load is shown.
            if (load == mapLoads) {
                // Set before refresh, so addMarker can check each arriving avatar against this
                // load's leasers.
                mapLeasers = it
                refresh(it)
            }
        }.error(RefreshMapErrorHandler)
    }

    private fun data() {
        // The request uses the current index, and pageIndex moves on at once, so the next call
        // asks for the page after.
        val index = pageIndex++
        val name = keyword.text().trim()
        // A blank keyword is sent as null, and the coordinates are null when no fix is known.
        LeaserApi.api.inList(if (activityId == 0L) null else activityId, if (name.isEmpty()) null else name, gender, minAge, maxAge, minPrice, maxPrice,
                province, city, district, currentLocation?.longitude, currentLocation?.latitude, index).nextOnMain {
            // Page 0 replaces the list; later pages append to it.
            if (index == 0) leasers.clear()
            it.result?.let { leasers.addAll(it) }
            recyclerView.adapter.notifyDataSetChanged()
            // Missing page info counts as no more pages, which stops further scroll loads.
            hasMore = it.page?.hasMore ?: false
        }.error { toastex(it) }
    }

    /**
     * Only the end of a camera move matters; changes during the move are ignored.
     */
    override fun onCameraChange(position: CameraPosition?) {
    }

    override fun onCameraChangeFinish(position: CameraPosition?) {
        // In list mode, camera moves cause no reload, since the list query doesn't use the visible
        // area.
        if (!isList) loadLeaser()
    }

    fun distance(a: LatLng, b: LatLng): Float = AMapUtils.calculateLineDistance(a, b)

    /**
     * Takes both longitudes first and then both latitudes, and pairs them into two points.
     */
    fun distance(lon1: Double, lon2: Double, lat1: Double, lat2: Double): Float = distance(LatLng(lat1, lon1), LatLng(lat2, lon2))

    fun addMyLocation() {
        // Without a known fix nothing changes, and any old marker stays.
        val location = currentLocation ?: return
        // The old marker is removed first, so only one own-location marker is on the map.
        myLocation?.remove()
        // Anchored at the bottom centre, so the icon's lower edge marks the spot.
        myLocation = mapView.map.addMarker(MarkerOptions().position(LatLng(location.latitude, location.longitude))
                .anchor(0.5f, 1.0f).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_my_location)))
    }

    fun addPoiLocation() {
        val latLng = poi ?: return
        mapView.map.addMarker(MarkerOptions().position(latLng).title(poiTitle).icon(BitmapDescriptorFactory.defaultMarker()))
    }

    /**
     * The avatar sits on the gender's back, and the marker keeps the leaser for the click.
     */
    fun addMarker(leaser: Leaser, bitmap: Bitmap) {
        // An avatar that arrives after a newer load has cleared the map adds no marker.
        if (mapLeasers?.contains(leaser) != true) return
        // For example, with the 40dp avatar, a 3dp border on each side makes a 46dp square, and
        // the avatar fills the 40dp square inside it.
        val border = dip(3)
        val size = markerSize + border * 2
        val icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(icon)
        // The gender background fills the whole square; the avatar is drawn over it, inset by the
        // border.
        ContextCompat.getDrawable(this, if (leaser.gender == Gender.male) R.drawable.map_leaser_male else R.drawable.map_leaser_female)?.run {
            setBounds(0, 0, size, size)
            draw(canvas)
        }
        // A null source rect draws the whole avatar bitmap, scaled into the inner square.
        canvas.drawBitmap(bitmap, null, Rect(border, border, size - border, size - border), null)
        // The centre anchor puts the middle of the icon on the leaser's position, and the leaser
        // stored in the marker's object is what the click listener reads back.
        mapView.map.addMarker(MarkerOptions().position(LatLng(leaser.latitude, leaser.longitude))
                .anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromBitmap(icon))).`object` = leaser
    }

    private fun circle(drawable: android.graphics.drawable.Drawable): Bitmap {
        // A square of markerSize pixels that is clipped below to its inscribed circle.
        val bitmap = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val radius = markerSize / 2f
        // Clipping before drawing leaves everything outside the circle transparent, so the
        // drawable's corners never show.
        canvas.clipPath(Path().apply { addCircle(radius, radius, radius, Path.Direction.CW) })
        drawable.setBounds(0, 0, markerSize, markerSize)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Tints the icon of the chosen activity with the highlight colour.
     */
    class HighlightTransformation : Transformation {
        override fun transform(source: Bitmap): Bitmap {
            // Canvas needs a mutable bitmap, and the source may not be one, so a mutable ARGB copy
            // is drawn on.
            val result = source.copy(Bitmap.Config.ARGB_8888, true)
            // SRC_ATOP paints only where the icon already has pixels, so its transparent areas
            // stay clear.
            Canvas(result).drawColor(0x66FF9500, PorterDuff.Mode.SRC_ATOP)
            // Picasso requires a transformation that returns a new bitmap to recycle the source.
            if (result != source) source.recycle()
            return result
        }

        /**
         * The key keeps this tinted image apart from the plain one in Picasso's cache.
         */
        override fun key() = "highlight"
    }
}
