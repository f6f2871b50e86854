/*
 * Dialog setup callback that preselects the stored birthday of the owner's activity in the
 * dialog's date picker.
 */
package com.dorrirel.timelessee.self

import android.app.Dialog
import android.view.View
import com.dylan.dyn3rdparts.pickerview.DateTimePicker
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.timelessee.R

class BirthdayPickerListener internal constructor(private val owner: BirthdayClick) : OnSettingDialogListener {
    override fun onSettingDialog(dialog: Dialog, contentView: View) {
        // If userInfo or its birthday is null, the picker keeps the date it starts with.
        owner.activity.userInfo?.birthday?.let {
            contentView.findViewById<DateTimePicker>(R.id.picker).setDate(it)
        }
    }
}
