/*
 * Lets the user pick a Zodiac value from a bottom sheet and saves it to the server. Setup fills
 * the picker with every Zodiac constant in declaration order, labels each by desc, and preselects
 * the stored one. On OK the chosen value goes through LesseeApi. Only after a successful reply are
 * userInfo, the modified flag and the zodiac label changed, while an error shows a toast.
 */
package com.dorrirel.timelessee.self

import android.app.Dialog
import android.view.View
import android.widget.TextView

import com.dylan.common.sketch.Dialogs
import com.dylan.dyn3rdparts.pickerview.PickerView
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.enums.Zodiac
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R

class ModifyActivityZodiacClick(private val activity: ModifyActivity) : (View?) -> Unit {
    override fun invoke(view: View?) {
        activity.createBottomDialog(R.layout.dialog_choice_enums, object : OnSettingDialogListener {
            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                val picker = contentView.findViewById<PickerView>(R.id.picker)
                picker.setDataList(Zodiac.values().toList())
                picker.setOnGetDisplayListener { item ->
                    (item as Zodiac?)?.desc ?: ""
                }
                // Preselection finds the stored value's position in the same values list used as
                // data. With no stored zodiac, no item is set here.
                activity.userInfo?.zodiac?.let { picker.setCurrentItem(Zodiac.values().toList().indexOf(it)) }
            }
        }, intArrayOf(R.id.ok, com.dorrirel.core.R.id.cancel), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                // Dismissing first means the choice dialog is gone on either button, and only OK
                // starts a request.
                dialog.dismiss()
                if (clickedView.id == R.id.ok) {
                    val picker = contentView.findViewById<PickerView>(R.id.picker)
                    val waiting = Dialogs.showWait(activity)
                    // The picker's current object is cast back to Zodiac, the type given to
                    // setDataList above.
                    val zodiac = picker.currentObject as Zodiac?
                    LesseeApi.api.update(zodiac = zodiac).nextOnMain {
                        activity.userInfo?.zodiac = zodiac
                        activity.modified = true
                        waiting.dismiss()
                        val view = activity.findViewById<TextView>(R.id.zodiac)
                        view.text = zodiac?.desc
                    }.error {
                        toastex(it)
                        waiting.dismiss()
                    }
                }
            }
        }).show()
    }
}
