/*
 * Opens a bottom date dialog and, on OK, sends the picked date as the user's birthday, then shows
 * the age computed from it. The dialog closes on either button before any request is made. A wait
 * dialog covers the call and is closed on success or after the error is toasted. On success the
 * stored birthday and the activity's modified flag are updated as well.
 */
package com.dorrirel.timelessee.self

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.dylan.common.data.DateUtil
import com.dylan.common.sketch.Dialogs
import com.dylan.dyn3rdparts.pickerview.DateTimePicker
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.kdate
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R

internal class BirthdayClick(val activity: ModifyActivity) : (View?) -> Unit {
    override fun invoke(view: View?) {
        activity.createBottomDialog(R.layout.dialog_choice_date, BirthdayPickerListener(this),
                intArrayOf(R.id.ok, com.dorrirel.core.R.id.cancel), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                dialog.dismiss()
                if (clickedView.id == R.id.ok) {
                    val picker = contentView.findViewById<DateTimePicker>(R.id.picker)
                    val birthday = picker.date.time
                    val waiting = Dialogs.showWait(activity)
                    // Only the request receives the kdate() form; the user info keeps the raw
                    // picked value, which is also what the age is computed from.
                    LesseeApi.api.update(birthday = birthday.kdate()).nextOnMain({
                        activity.userInfo?.birthday = birthday
                        activity.modified = true
                        waiting.dismiss()
                        activity.findViewById<TextView>(R.id.age).text = DateUtil.getAgeByBirthday(birthday).toString()
                    }).error {
                        it.toastex()
                        waiting.dismiss()
                    }
                }
            }
        }).show()
    }
}
