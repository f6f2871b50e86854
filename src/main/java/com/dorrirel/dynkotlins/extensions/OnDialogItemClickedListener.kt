/*
 * Callback for a click on a view inside a dialog's content view.
 */
package com.dorrirel.dynkotlins.extensions

import android.app.Dialog
import android.view.View

fun interface OnDialogItemClickedListener {
    fun onClick(dialog: Dialog, contentView: View, clickedView: View)
}
