/*
 * Click handler that ignores its possibly null view and runs HideActivitiesAction.
 */
package com.dorrirel.timelessee.home

import android.view.View

internal class HideActivitiesListener(private val hideActivities: HideActivitiesAction) : (View?) -> Unit {
    override fun invoke(it: View?) {
        hideActivities()
    }
}
