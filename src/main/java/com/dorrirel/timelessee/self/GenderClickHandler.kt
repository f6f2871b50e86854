/*
 * Opens a bottom dialog with a picker of the three genders, preselected from the activity's
 * userInfo, and saves the choice when ok is tapped. The save shows a waiting dialog and calls
 * LesseeApi update with only the gender. On success it writes the value into userInfo, sets the
 * activity's modified flag and refreshes the gender label. On failure it shows a toast. Both
 * outcomes close the waiting dialog, and local state changes only after the server call succeeds.
 */
package com.dorrirel.timelessee.self

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.dylan.common.sketch.Dialogs
import com.dylan.dyn3rdparts.pickerview.PickerView
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.enums.Gender
import com.dorrirel.core.model.ApiResult
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R

internal class GenderClickHandler(private val activity: ModifyActivity) : (View?) -> Unit {
    override fun invoke(view: View?) {
        activity.createBottomDialog(R.layout.dialog_choice_enums, object : OnSettingDialogListener {
            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                val picker = contentView.findViewById<PickerView>(R.id.picker)
                // The order here fixes the indexes used below: male 0, female 1, secret 2.
                picker.setDataList(listOf(Gender.male, Gender.female, Gender.secret))
                picker.onGetDisplayListener = object : PickerView.OnGetDisplayListener {
                    override fun getDisplay(`object`: Any): String {
                        // A null item shows as an empty string.
                        return (`object` as Gender?)?.desc ?: ""
                    }
                }
                activity.userInfo?.apply {
                    // Male and any other or null gender select index 0. If userInfo is null, the
                    // picker keeps its default item.
                    picker.currentItem = when (gender) {
                        Gender.female -> 1
                        Gender.secret -> 2
                        else -> 0
                    }
                }

            }
        }, intArrayOf(R.id.ok, com.dorrirel.core.R.id.cancel), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                // The dialog closes on both ok and cancel, before the clicked button is checked.
                dialog.dismiss()
                if (clickedView.id == R.id.ok) {
                    val picker = contentView.findViewById<PickerView>(R.id.picker)
                    val waiting = Dialogs.showWait(activity)
                    val gender = picker.getCurrentObject<Gender>()
                    LesseeApi.api.update(gender = gender).nextOnMain(object : (ApiResult<String>) -> Unit {
                        override fun invoke(result: ApiResult<String>) {
                            activity.userInfo?.gender = gender
                            activity.modified = true
                            waiting.dismiss()
                            activity.findViewById<TextView>(R.id.gender).text = gender?.desc
                        }
                    }).error { throwable ->
                        toastex(throwable)
                        waiting.dismiss()
                    }
                }
            }
        }).show()
    }
}
