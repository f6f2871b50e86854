/*
 * Fills one Leaser row in the home list with a name, a gender icon, activity names, an optional
 * distance and a rounded avatar. A click opens DetailActivity for that Leaser. The row reads only
 * the Leaser and the host's screen size and currentLocation.
 */
package com.dorrirel.timelessee.home

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.dorrirel.core.enums.Gender
import com.dorrirel.core.model.Leaser
import com.dorrirel.dynkotlins.extensions.screenWidth
import com.dorrirel.dynkotlins.extensions.set_image
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.set_visible
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.leaser.DetailActivity
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import org.jetbrains.anko.dip
import org.jetbrains.anko.onClick

internal class LeaserItemBinder(private val activity: HomeActivity) : ((View, Int, Leaser) -> Unit) {
    override fun invoke(view: View, position: Int, leaser: Leaser) {
        view.set_text(com.dorrirel.core.R.id.name, leaser.nickname ?: "")
        view.set_image(com.dorrirel.core.R.id.gender,
                if (leaser.gender == Gender.male) R.drawable.gender_male
                else if (leaser.gender == Gender.female) R.drawable.gender_female
                else R.drawable.gender_secret
        )
        // Each name is followed by a space, so names Tennis and Yoga give "Tennis Yoga ". A null
        // list leaves the text empty.
        val sbService = StringBuffer()
        leaser.activities?.let {
            for (s in it) {
                sbService.append(s.name).append(" ")
            }
        }
        view.set_text(R.id.service, sbService.toString())
        // Visibility is set on every bind so a recycled row does not keep showing an earlier
        // Leaser's distance. A kilometer of 2.5 shows "2.5km".
        view.set_visible(leaser.kilometer != null, com.dorrirel.core.R.id.distance)
        leaser.kilometer?.let {
            view.set_text(com.dorrirel.core.R.id.distance, "${it}km")
        }
        // The avatar is cropped to a square half the screen wide with 5dp rounded corners.
        // default_avatar shows while it loads.
        Picasso.with(activity).load(leaser.avatar).placeholder(R.drawable.default_avatar).centerCrop().resize(activity.screenWidth() / 2, activity.screenWidth() / 2).transform(RoundedCornersTransformation(activity.dip(5), 0)).into(view.findViewById<ImageView>(R.id.icon))
        view.onClick {
            // Latitude and longitude are null when there is no current location.
            Intent(activity, DetailActivity::class.java)
                    .putExtra("leaserId", leaser.id)
                    .putExtra("latitude", activity.currentLocation?.latitude)
                    .putExtra("longitude", activity.currentLocation?.longitude)
                    .start(activity)
        }
    }
}
