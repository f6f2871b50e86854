/*
 * Lets the user pick a height in centimetres from a bottom sheet and saves it to the server. The
 * setting listener fills the picker with 145 to 199 and preselects the stored stature. The click
 * listener closes the dialog and sends the chosen value through LesseeApi. On success it writes
 * the value into userInfo, sets modified and refreshes the stature label.
 */
package com.dorrirel.timelessee.self

import android.app.Dialog
import android.view.View
import android.widget.TextView

import com.dylan.common.sketch.Dialogs
import com.dylan.dyn3rdparts.pickerview.PickerView
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R

class ModifyActivityStatureClick(private val activity: ModifyActivity) : (View?) -> Unit {
    override fun invoke(view: View?) {
        activity.createBottomDialog(R.layout.dialog_choice_enums, object : OnSettingDialogListener {
            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                val picker = contentView.findViewById<PickerView>(R.id.picker)
                // until excludes 200, so the list holds 55 values, 145 to 199.
                picker.setDataList((145 until 200).toList())
                picker.setOnGetDisplayListener { item ->
                    (item as Int?)?.toString() ?: ""
                }
                picker.setPostfix("CM")
                // The index is the offset from the first entry, so a stature of 170 selects index
                // 25.
                activity.userInfo?.stature?.let { picker.setCurrentItem(it - 145) }
            }
        }, intArrayOf(R.id.ok, com.dorrirel.core.R.id.cancel), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                dialog.dismiss()
                if (clickedView.id == R.id.ok) {
                    val picker = contentView.findViewById<PickerView>(R.id.picker)
                    // The wait dialog stays up until either the success callback or the error
                    // callback dismisses it.
                    val waiting = Dialogs.showWait(activity)
                    val stature = picker.currentObject as Int?
                    LesseeApi.api.update(stature = stature).nextOnMain {
                        activity.userInfo?.stature = stature
                        activity.modified = true
                        waiting.dismiss()
                        val view = activity.findViewById<TextView>(R.id.stature)
                        // The label adds the same CM suffix that the picker shows.
                        view.text = "${stature}CM"
                    }.error {
                        toastex(it)
                        waiting.dismiss()
                    }
                }
            }
        }).show()
    }
}
