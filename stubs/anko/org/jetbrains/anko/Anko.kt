// Stand-in for Anko (org.jetbrains.anko): the view extensions the app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener { l(it) }

fun View.onLongClick(l: (v: View?) -> Boolean) = setOnLongClickListener { l(it) }

fun CompoundButton.onCheckedChange(l: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) =
        setOnCheckedChangeListener { buttonView, isChecked -> l(buttonView, isChecked) }

var View.enabled: Boolean
    get() = isEnabled
    set(value) { isEnabled = value }

/**
 * Reading this gives currentTextColor in this stub, unlike Anko, whose getter is deprecated at
 * error level and throws.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/** [value] density-independent pixels in pixels. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T
