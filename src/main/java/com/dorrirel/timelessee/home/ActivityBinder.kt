/*
 * Binds one row of the activity list: it sets the title, loads an icon resized to width by height
 * with Picasso, and marks the row selected when its id matches the host screen's activityId. The
 * row with id 0 uses bundled drawables. Other rows load item.icon and fall back to an error
 * drawable. HighlightTransformation is applied to the id 0 row and to the selected row only. A
 * click stores the id on the host, rebinds the list, shows the chosen icon in the activity view,
 * calls loadLeaser and then runs the shared HideActivitiesAction.
 */
package com.dorrirel.timelessee.home

import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.dorrirel.core.model.ActivityItem
import com.dorrirel.dynkotlins.extensions.set_text
import com.dorrirel.timelessee.R
import org.jetbrains.anko.onClick

internal class ActivityBinder(private val activity: HomeActivity, private val width: Int, private val height: Int, private val hideActivities: HideActivitiesAction) : (View, Int, ActivityItem) -> Unit {
    override fun invoke(view: View, position: Int, item: com.dorrirel.core.model.ActivityItem) {
        val selected = (item.id == activity.activityId)
        view.set_text(R.id.title, item.name)
        if (item.id == 0L) {
            Picasso.with(activity).load(if (selected) R.drawable.activity_all_selected else R.drawable.activity_all).centerCrop().resize(width, height).transform(HomeActivity.HighlightTransformation()).into(view.findViewById<ImageView>(R.id.icon))
        } else if (selected) {
            Picasso.with(activity).load(item.icon).error(R.drawable.default_activity_selected).centerCrop().resize(width, height).transform(HomeActivity.HighlightTransformation()).into(view.findViewById<ImageView>(R.id.icon))
        } else {
            Picasso.with(activity).load(item.icon).error(R.drawable.default_activity).centerCrop().resize(width, height).into(view.findViewById<ImageView>(R.id.icon))
        }
        view.isSelected = selected
        view.findViewById<View>(R.id.title).isSelected = selected
        view.onClick {
            activity.activityId = item.id
            // Rebinding every row is what moves the selected look: each row recomputes selected
            // against the new activityId, so the previously chosen row loses it.
            activity.findViewById<RecyclerView>(R.id.activities).adapter.notifyDataSetChanged()
            if (item.id == 0L) {
                Picasso.with(activity).load(R.drawable.activity_all).into(activity.findViewById<AppCompatImageView>(R.id.activity))
            } else {
                Picasso.with(activity).load(item.icon).error(R.drawable.default_activity).transform(HomeActivity.HighlightTransformation()).into(activity.findViewById<AppCompatImageView>(R.id.activity))
            }
            activity.loadLeaser()
            hideActivities()
        }
    }
}
