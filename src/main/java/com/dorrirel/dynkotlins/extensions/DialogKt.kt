/*
 * Builds dialogs from a layout. createDialog does the common work, createBottomDialog repositions
 * its window as a bottom sheet, and showDialog also shows it. The JvmName wrappers give Java
 * callers static functions that take the Context as an argument. The setting callback runs before
 * the button listeners are attached, and any dismissing is left to the callers, for instance
 * inside clicker.
 */
package com.dorrirel.dynkotlins.extensions

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

/**
 * Inflates layoutId into a centred dialog, lets setting prepare it, and routes clicks on the
 * buttons ids to clicker. The dialog is neither shown nor dismissed here.
 */
fun createDialog(context: Context, layoutId: Int, setting: OnSettingDialogListener? = null, buttons: IntArray? = null, clicker: OnDialogItemClickedListener? = null): Dialog {
    val view = LayoutInflater.from(context).inflate(layoutId, null)
    val dialog = Dialog(context)
    // Must come before setContentView, since window features have to be requested before content
    // is set.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(view)
    // A transparent window background lets the layout's own shape and margins form the dialog's
    // look.
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    setting?.onSettingDialog(dialog, view)
    // An id not found in the layout is skipped. Each listener passes the dialog, the root view and
    // the clicked view, and does nothing when clicker is null.
    buttons?.forEach { id -> view.findViewById<View>(id)?.setOnClickListener { clicker?.onClick(dialog, view, it) } }
    return dialog
}

/**
 * The same dialog as a full-width sheet at the bottom of the screen.
 */
fun Context.createBottomDialog(layoutId: Int, setting: OnSettingDialogListener? = null, buttons: IntArray? = null, clicker: OnDialogItemClickedListener? = null): Dialog =
        createDialog(this, layoutId, setting, buttons, clicker).apply {
            // Set on the window after creation and before any show, so the dialog opens at the
            // bottom at full width.
            window?.setGravity(Gravity.BOTTOM)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

@JvmName("createBottomDialogOf")
fun createBottomDialog(context: Context, layoutId: Int, setting: OnSettingDialogListener? = null, buttons: IntArray? = null, clicker: OnDialogItemClickedListener? = null) =
        context.createBottomDialog(layoutId, setting, buttons, clicker)

fun Context.showDialog(layoutId: Int, setting: OnSettingDialogListener? = null, buttons: IntArray? = null, clicker: OnDialogItemClickedListener? = null): Dialog =
        createDialog(this, layoutId, setting, buttons, clicker).apply { show() }

@JvmName("showDialogOf")
fun showDialog(context: Context, layoutId: Int, setting: OnSettingDialogListener? = null, buttons: IntArray? = null, clicker: OnDialogItemClickedListener? = null) =
        context.showDialog(layoutId, setting, buttons, clicker)
