/*
 * Redraws the home map from a list of leasers: it clears the map, re-adds the user's location,
 * then groups leasers lying close together under the first one seen nearby. Group heads are sorted
 * with NeighborCountComparator and each gets a marker, either with the default avatar or with its
 * avatar image loaded through Picasso into a LeaserMarkerTarget. The point-of-interest location is
 * added last.
 */
package com.dorrirel.timelessee.home

import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.LatLngBounds
import com.squareup.picasso.Picasso
import com.dorrirel.core.model.Leaser
import com.dorrirel.timelessee.R
import jp.wasabeef.picasso.transformations.CropCircleTransformation

class RefreshMapAction(val activity: HomeActivity, val bound: LatLngBounds) : (List<Leaser>?) -> Unit {
    override fun invoke(leasers: List<Leaser>?) {
        activity.findViewById<MapView>(R.id.mapView).map.clear()
        activity.addMyLocation()

        val list = mutableListOf<Leaser>()
        // The grouping radius is one twentieth of the distance between the bounds' corners, so a
        // corner distance of 2000 gives 100.
        val threshold = activity.distance(bound.northeast, bound.southwest) / 20
        // Leasers closer than the threshold are grouped under the first nearby marker
        leasers?.forEach { pending ->
            val same = list.firstOrNull {
                activity.distance(it.longitude, pending.longitude, it.latitude, pending.latitude) < threshold
            }
            if (same != null) {
                // The neighbor list is created on first use and seeded with the head itself, so a
                // pair holds both leasers.
                if (same.neighbors == null) same.neighbors = mutableListOf<Leaser>(same)
                same.neighbors?.add(pending)
                return@forEach
            }
            list.add(pending)
        }

        list.sortWith(NeighborCountComparator)
        list.forEach {
            if (it.avatar.isNullOrBlank()) activity.addMarker(it, activity.defaultAvatar)
            else {
                // The target is stored on the leaser, which keeps it referenced while Picasso
                // loads the image, since Picasso holds targets weakly.
                it.target = LeaserMarkerTarget(it, this)
                Picasso.with(activity).load(it.avatar).centerCrop().resize(activity.markerSize, activity.markerSize).transform(CropCircleTransformation()).into(it.target)
            }
        }

        activity.addPoiLocation()
    }
}
