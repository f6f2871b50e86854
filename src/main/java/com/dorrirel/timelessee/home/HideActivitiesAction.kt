/*
 * Runs a 300 ms scale animation on the activity panel and returns it. The attached
 * HideActivityPanelListener hides the panel once the animation ends.
 */
package com.dorrirel.timelessee.home

import android.widget.LinearLayout
import com.dylan.common.sketch.AnimationUtils
import com.dylan.common.sketch.Animations
import com.dorrirel.timelessee.R

internal class HideActivitiesAction(val activity: HomeActivity) : () -> AnimationUtils {
    override fun invoke(): AnimationUtils = Animations.ScaleAnimation(activity.findViewById<LinearLayout>(R.id.activityPanel), 1F, 1F, 1F, 0F, 1F, 1F ).duration(300L).animationListener(HideActivityPanelListener(this)).start()
}
