/*
 * Lets the user choose a Sexual value from a bottom-sheet picker and saves it to the server.
 * ModifyActivitySexualSettingListener fills the picker and reads the activity through this class.
 * On OK the chosen item is sent through LesseeApi. Only after a successful reply are the
 * activity's userInfo, its modified flag and the on-screen label updated.
 */
package com.dorrirel.timelessee.self

import android.app.Dialog
import android.view.View
import android.widget.TextView

import com.dylan.common.sketch.Dialogs
import com.dylan.dyn3rdparts.pickerview.PickerView
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.enums.Sexual
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R

/**
 * activity is public so the setting listener can reach userInfo and preselect the stored value.
 */
class ModifyActivitySexualClick(val activity: ModifyActivity) : (View?) -> Unit {
    override fun invoke(view: View?) {
        activity.createBottomDialog(R.layout.dialog_choice_enums, ModifyActivitySexualSettingListener(this), intArrayOf(R.id.ok, com.dorrirel.core.R.id.cancel), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                // The choice dialog closes on either button, and only OK goes on to save.
                dialog.dismiss()
                if (clickedView.id == R.id.ok) {
                    val picker = contentView.findViewById<PickerView>(R.id.picker)
                    val waiting = Dialogs.showWait(activity)
                    val sexual = picker.currentObject as Sexual?
                    LesseeApi.api.update(sexual = sexual).nextOnMain {
                        activity.userInfo?.sexual = sexual
                        activity.modified = true
                        waiting.dismiss()
                        val view = activity.findViewById<TextView>(R.id.sexual)
                        view.text = sexual?.desc
                    }.error {
                        toastex(it)
                        waiting.dismiss()
                    }
                }
            }
        }).show()
    }
}
