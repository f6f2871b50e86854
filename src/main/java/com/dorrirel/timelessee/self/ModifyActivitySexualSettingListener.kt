/*
 * Fills the sexual picker with every Sexual value, labels each by its desc, and preselects the
 * value already stored in the owner activity's userInfo, if there is one.
 */
package com.dorrirel.timelessee.self

import android.app.Dialog
import android.view.View

import com.dylan.dyn3rdparts.pickerview.PickerView
import com.dorrirel.core.enums.Sexual
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.timelessee.R

class ModifyActivitySexualSettingListener(private val owner: ModifyActivitySexualClick) : OnSettingDialogListener {

    override fun onSettingDialog(dialog: Dialog, contentView: View) {
        val picker = contentView.findViewById<PickerView>(R.id.picker)
        picker.setDataList(Sexual.values().toList())
        picker.setOnGetDisplayListener { item ->
            (item as Sexual?)?.desc ?: ""
        }
        // indexOf maps the stored enum to its position in the same ordered list used as data.
        owner.activity.userInfo?.sexual?.let { picker.setCurrentItem(Sexual.values().toList().indexOf(it)) }
    }
}
