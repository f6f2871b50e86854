/*
 * When the hide animation ends, sets the activity panel to GONE, so the collapsed panel no longer
 * takes layout space or touches. It reaches the panel through the action's activity.
 */
package com.dorrirel.timelessee.home

import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout
import com.dylan.uiparts.annimation.AnimationListener
import com.dorrirel.timelessee.R

internal class HideActivityPanelListener(private val action: HideActivitiesAction) : AnimationListener.AnimationEndListener {
    override fun onAnimationEnd(it: Animation?) {
        action.activity.findViewById<LinearLayout>(R.id.activityPanel).visibility = View.GONE
    }
}
