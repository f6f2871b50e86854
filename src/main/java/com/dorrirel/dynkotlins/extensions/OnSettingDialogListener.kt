/*
 * Callback that hands a dialog and its content view to the caller for configuration.
 */
package com.dorrirel.dynkotlins.extensions

import android.app.Dialog
import android.view.View

fun interface OnSettingDialogListener {
    fun onSettingDialog(dialog: Dialog, contentView: View)
}
