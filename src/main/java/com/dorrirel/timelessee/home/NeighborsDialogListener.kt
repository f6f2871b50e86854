/*
 * Sets up the neighbors dialog for one Leaser. It sizes the scroll area's margins and shows
 * leaser.neighbors in a four-column grid, each cell with a name, a gender backdrop and a round
 * avatar. Tapping a neighbor opens DetailActivity for it. Both a tap and the back view dismiss the
 * dialog passed in, and a tap dismisses it before starting the detail screen.
 */
package com.dorrirel.timelessee.home

import android.app.Dialog
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.squareup.picasso.Picasso
import com.dorrirel.core.enums.Gender
import com.dorrirel.core.model.Leaser
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.dynkotlins.extensions.screenHeight
import com.dorrirel.dynkotlins.extensions.screenWidth
import com.dorrirel.dynkotlins.extensions.set_image
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.ui.RecyclerAdapter
import com.dorrirel.timelessee.R
import com.dorrirel.timelessee.leaser.DetailActivity
import jp.wasabeef.picasso.transformations.CropCircleTransformation
import org.jetbrains.anko.onClick

internal class NeighborsDialogListener(private val activity: HomeActivity, private val leaser: Leaser) : OnSettingDialogListener {
    override fun onSettingDialog(dialog: Dialog, contentView: View) {
        val scroll = contentView.findViewById<ScrollView>(R.id.scrollView)
        val params = scroll.layoutParams as LinearLayout.LayoutParams
        // Center the neighbor grid vertically on the screen
        activity.screenWidth().let { screenWidth ->
            activity.screenHeight().let { screenHeight ->
                val margin = (screenHeight - screenWidth * 4 / 5) / 2
                params.topMargin = margin
                params.bottomMargin = margin
            }
        }
        val neighbors = contentView.findViewById<RecyclerView>(R.id.neighbors)
        neighbors.layoutManager = GridLayoutManager(activity, 4)
        neighbors.adapter = RecyclerAdapter<Leaser>(R.layout.griditem_neighbor, leaser.neighbors, { view, position, item ->
            view.set_text(com.dorrirel.core.R.id.name, item.nickname)
            // Any gender other than male, null included, gets the female backdrop.
            view.set_image(R.id.back, if (item.gender == Gender.male) R.drawable.map_leaser_male else R.drawable.map_leaser_female)
            // A null or blank avatar loads the bundled default instead. Both paths crop to a
            // circle of markerSize pixels, so all cells look alike.
            if (item.avatar.isNullOrBlank()) {
                Picasso.with(activity).load(R.drawable.default_avatar).centerCrop().resize(activity.markerSize, activity.markerSize).transform(CropCircleTransformation()).into(view.findViewById<ImageView>(R.id.icon))
            } else {
                Picasso.with(activity).load(item.avatar).centerCrop().resize(activity.markerSize, activity.markerSize).transform(CropCircleTransformation()).into(view.findViewById<ImageView>(R.id.icon))
            }
            view.onClick {
                // Dismissing first closes the dialog before the detail screen opens. The latitude
                // and longitude extras are null when there is no current location.
                dialog.dismiss()
                Intent(activity, DetailActivity::class.java)
                        .putExtra("leaserId", item.id)
                        .putExtra("latitude", activity.currentLocation?.latitude)
                        .putExtra("longitude", activity.currentLocation?.longitude)
                        .start(activity)
            }
        })
        contentView.findViewById<View>(R.id.neighborBack).onClick { dialog.dismiss() }
    }
}
