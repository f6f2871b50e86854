/*
 * Shows a bottom dialog with three linked pickers for province, city and district, preselects the
 * user's stored area, and on OK sends the chosen names to the lessee update call. The pickers are
 * filled from the activity's province list, and moving the province or city picker replaces the
 * list of the picker below it. A picker with no current object gives an empty name. On success the
 * activity's user info, its modified flag and the area text are updated; on failure the error is
 * toasted.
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

internal class AreaClick(val activity: ModifyActivity) : (View?) -> Unit {
    override fun invoke(view: View?) {
        activity.createBottomDialog(R.layout.dialog_choice_area, object : OnSettingDialogListener {
            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                val province = contentView.findViewById<PickerView>(R.id.province)
                val cityPicker = contentView.findViewById<PickerView>(com.dorrirel.core.R.id.city)
                val district = contentView.findViewById<PickerView>(R.id.district)
                // Fills all three pickers with the first province and its first city as defaults,
                // so the activity's province list must not be empty when the dialog opens.
                province.setDataList(activity.provinces)
                cityPicker.setDataList(activity.provinces[0].cites)
                district.setDataList(activity.provinces[0].cites?.get(0)?.disticts)
                // Finds the stored province by exact, case-sensitive name; e.g. a match on the
                // third entry gives 2, while no match or no userInfo gives -1 and the
                // first-province defaults stay.
                val pIdx = activity.provinces.map {
                    it.name.equals(activity.userInfo?.province, false)
                }.indexOfFirst { it }
                if (pIdx >= 0) {
                    province.setCurrentItem(pIdx)
                    // The city list is swapped and the stored city looked up only when the
                    // province was found; the district lookup likewise runs only when the city was
                    // found.
                    activity.provinces[pIdx].cites?.let {
                        cityPicker.setDataList(it)
                        val cIdx = it.map {
                            it.name == activity.userInfo?.city
                        }.indexOfFirst { it }
                        if (cIdx >= 0) {
                            cityPicker.setCurrentItem(cIdx)
                            it[cIdx].disticts?.let {
                                district.setDataList(it)
                                val dIdx = it.map {
                                    it.name == activity.userInfo?.district
                                }.indexOfFirst { it }
                                if (dIdx >= 0) {
                                    district.setCurrentItem(dIdx)
                                }
                            }
                        }
                    }
                }
                // Changing the province reloads only the city list; the district list is reloaded
                // when the city picker's value changes.
                province.setOnValueChangedListener { index, newObject ->
                    cityPicker.setDataList((newObject as ModifyActivity.Province?)?.cites)
                }
                cityPicker.setOnValueChangedListener { index, newObject ->
                    district.setDataList((newObject as ModifyActivity.City?)?.disticts)
                }
            }
        },
                intArrayOf(R.id.ok, com.dorrirel.core.R.id.cancel), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                if (clickedView.id == R.id.ok) {
                    // The wait dialog is closed in both the success branch and the error branch.
                    val waiting = Dialogs.showWait(activity)
                    val province = contentView.findViewById<PickerView>(R.id.province).currentObject.let { (it as ModifyActivity.Province?)?.name ?: "" }
                    val city = contentView.findViewById<PickerView>(com.dorrirel.core.R.id.city).currentObject.let { (it as ModifyActivity.City?)?.name ?: "" }
                    val district = contentView.findViewById<PickerView>(R.id.district).currentObject.let { (it as ModifyActivity.District?)?.name ?: "" }
                    // The request runs asynchronously and the picker dialog is dismissed below
                    // right away, so the callbacks use the captured names rather than the pickers.
                    LesseeApi.api.update(privince = province, city = city, district = district).nextOnMain {
                        waiting.dismiss()
                        activity.modified = true
                        activity.userInfo?.province = province
                        activity.userInfo?.city = city
                        activity.userInfo?.district = district
                        // The area text is the three names joined with no separator, e.g. names A,
                        // B and C show as "ABC".
                        activity.findViewById<TextView>(R.id.area).text = "$province$city$district"
                    }.error {
                        it.toastex()
                        waiting.dismiss()
                    }
                }
                // Runs for both registered buttons, so cancel closes the dialog without sending a
                // request.
                dialog.dismiss()
            }
        }).show()
    }
}
