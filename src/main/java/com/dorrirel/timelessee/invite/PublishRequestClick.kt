/*
 * Turns a click on the request form into a published invite request. It reads the form on
 * RequestActivity, shows a wait dialog and sends the form values to InviteApi together with the
 * activity's id, duration, price, date and location. On success it closes the dialog, opens
 * RequestWaitingActivity with the returned value as "requestId" and finishes the form; on error it
 * toasts the error and closes the dialog.
 */
package com.dorrirel.timelessee.invite

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.dylan.common.sketch.Dialogs
import com.dylan.uiparts.seekbar.RangeSeekbar
import com.dorrirel.core.api.InviteApi
import com.dorrirel.core.enums.Gender
import com.dorrirel.dynkotlins.extensions.kdateTime
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.start
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R

internal class PublishRequestClick(private val activity: RequestActivity) : (View?) -> Unit {
    override fun invoke(v: View?) {
        // If neither radio button is checked, the request goes out with a null gender.
        val gender = when {
            activity.findViewById<RadioButton>(R.id.male).isChecked -> Gender.male
            activity.findViewById<RadioButton>(R.id.female).isChecked -> Gender.female
            else -> null
        }
        // The range values are truncated, so 25.7 becomes 25.
        val minAge = activity.findViewById<RangeSeekbar>(R.id.age).minValue.toInt()
        val maxAge = activity.findViewById<RangeSeekbar>(R.id.age).maxValue.toInt()
        val address = activity.findViewById<TextView>(R.id.address).text.toString()
        val remark = activity.findViewById<EditText>(R.id.remark).text.toString()
        // Because of apply, dismiss() in both callbacks closes this wait dialog.
        Dialogs.showWait(activity, "正在发布邀约...").apply {
            // The total price sent is unit price times duration, for example 50 * 3 = 150. A null
            // latLon sends null coordinates.
            InviteApi.api.request(activityId = activity.activityId,
                    duration = activity.duration,
                    price = activity.price * activity.duration,
                    minAge = minAge, maxAge = maxAge,
                    time = activity.dateTime.kdateTime("yyyy-MM-dd HH:mm") ,
                    gender = gender,
                    longitude = activity.latLon?.longitude, latitude = activity.latLon?.latitude,
                    address = address, remark = remark)
                    .nextOnMain {
                        dismiss()
                        Intent(activity, RequestWaitingActivity::class.java)
                                .putExtra("requestId", it)
                                .start(activity)
                        // Finishing after the start takes the form off the back stack.
                        activity.finish()
                    }.error {
                        it.toastex()
                        dismiss()
                    }
        }
    }

}
