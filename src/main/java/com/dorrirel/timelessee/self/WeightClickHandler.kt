/*
 * Opens a bottom dialog with a picker of whole weights from 35 to 99 KG, preselected from the
 * activity's userInfo, and saves the choice when ok is tapped. The save calls LesseeApi update
 * with only the weight, behind a waiting dialog. Success stores the weight in userInfo, sets the
 * activity's modified flag and shows the weight in the label. Failure shows a toast. Local state
 * changes only after the call succeeds, and both outcomes dismiss the waiting dialog.
 */
package com.dorrirel.timelessee.self

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.dylan.common.sketch.Dialogs
import com.dylan.dyn3rdparts.pickerview.PickerView
import com.dorrirel.core.api.LesseeApi
import com.dorrirel.core.model.ApiResult
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.nextOnMain
import com.dorrirel.dynkotlins.extensions.toastex
import com.dorrirel.timelessee.R

internal class WeightClickHandler(private val activity: ModifyActivity) : (View?) -> Unit {
    override fun invoke(view: View?) {
        activity.createBottomDialog(R.layout.dialog_choice_enums, object : OnSettingDialogListener {
            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                val picker = contentView.findViewById<PickerView>(R.id.picker)
                val weights: MutableList<Int> = java.util.ArrayList()
                // The range is inclusive, giving 65 entries at indexes 0 to 64.
                for (i in 35..99) {
                    weights.add(i)
                }
                picker.setDataList(weights)
                picker.onGetDisplayListener = object : PickerView.OnGetDisplayListener {
                    override fun getDisplay(`object`: Any): String {
                        return (`object` as Int?)?.toString() ?: ""
                    }
                }
                picker.setPostfix("KG")
                // the list starts at 35, so the picker index is the weight minus 35
                activity.userInfo?.weight?.let {
                    // For example, a stored weight of 70 selects index 35. A null userInfo or
                    // weight leaves the default item.
                    picker.currentItem = it - 35
                }
            }
        }, intArrayOf(R.id.ok, com.dorrirel.core.R.id.cancel), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                // Both buttons close the dialog first, and only ok goes on to save.
                dialog.dismiss()
                if (clickedView.id == R.id.ok) {
                    val picker = contentView.findViewById<PickerView>(R.id.picker)
                    val waiting = Dialogs.showWait(activity)
                    val weight = picker.getCurrentObject<Int>()
                    LesseeApi.api.update(weight = weight).nextOnMain(object : (ApiResult<String>) -> Unit {
                        override fun invoke(result: ApiResult<String>) {
                            activity.userInfo?.weight = weight
                            activity.modified = true
                            waiting.dismiss()
                            // The label gets the unit appended, so a weight of 70 shows as 70KG.
                            activity.findViewById<TextView>(R.id.weight).text = "${weight}KG"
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
