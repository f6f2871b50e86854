/*
 * Receives a Leaser's avatar bitmap from Picasso and passes it to the host's addMarker. When the
 * bitmap is null or the load fails, the host's defaultAvatar is used instead, so each outcome
 * still adds a marker for the Leaser.
 */
package com.dorrirel.timelessee.home

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.dorrirel.core.model.Leaser

internal class LeaserMarkerTarget(private val leaser: Leaser, private val refresher: RefreshMapAction) : Target {
    override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {
        if (bitmap != null) {
            refresher.activity.addMarker(leaser, bitmap)
        } else {
            refresher.activity.addMarker(leaser, refresher.activity.defaultAvatar)
        }
    }
    override fun onBitmapFailed(errorDrawable: Drawable?) {
        refresher.activity.addMarker(leaser, refresher.activity.defaultAvatar)
    }
    /**
     * Nothing is shown before the load finishes.
     */
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) { }
}
