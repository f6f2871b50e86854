/*
 * Fills the picker with the three Sexual values, labelled by their desc, and selects the user's
 * current value.
 */
package com.dorrirel.timelessee.self

import android.app.Dialog
import android.view.View
import com.dylan.dyn3rdparts.pickerview.PickerView
import com.dorrirel.core.enums.Sexual
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.timelessee.R

internal class SexualSettingListener(val sexualClick: ModifyActivitySexualClick) : OnSettingDialogListener {
    override fun onSettingDialog(dialog: Dialog, contentView: View) {
        val picker = contentView.findViewById<PickerView>(R.id.picker)
        picker.setDataList(listOf(Sexual.male, Sexual.female, Sexual.doublesex))
        picker.setOnGetDisplayListener { sexual -> (sexual as Sexual?)?.desc ?: "" }
        sexualClick.activity.userInfo?.sexual?.let {
            // The index follows the list order above: female gives 1, doublesex gives 2, and male
            // or any other value gives 0; with no userInfo or no sexual the picker keeps its
            // default.
            picker.setCurrentItem(when (it) {
                Sexual.female -> 1
                Sexual.doublesex -> 2
                else -> 0
            })
        }
    }
}
