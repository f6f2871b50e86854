package com.dorrirel.dynkotlins.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.dylan.common.application.Application
import com.dylan.common.utils.Utility
import com.dylan.uiparts.views.ToastEx

const val DEFAULT_PREF = "DEFAULT"

fun Context.toastex(msg: String?) {
    ToastEx.makeText(this, msg ?: "", Toast.LENGTH_SHORT).show()
}

fun Context.toastex(t: Throwable) = toastex(if (t.message.isNullOrBlank()) "未知错误" else t.message)

fun Throwable.toastex() = Application.context().toastex(this)

@JvmName("toastexOn")
fun toastex(context: Context, msg: String?) = context.toastex(msg)

/**
 * For code with no Context at hand: shows the error through the application context.
 */
@JvmName("toastexOf")
fun toastex(t: Throwable) = Application.context().toastex(t)

fun Intent.start(context: Context) = context.startActivity(this)

fun Intent.start(activity: Activity, requestCode: Int) = activity.startActivityForResult(this, requestCode)

/**
 * With a requestCode of 0 or more and an Activity, starts for a result.
 */
fun start(intent: Intent, context: Context, requestCode: Int = -1) {
    if (requestCode >= 0 && context is Activity) context.startActivityForResult(intent, requestCode)
    else context.startActivity(intent)
}

fun Activity.activity(cls: Class<out Activity>, requestCode: Int = -1) = start(Intent(this, cls), this, requestCode)

fun activity(context: Context, cls: Class<out Activity>) = start(Intent(context, cls), context)

/**
 * Null when the key is absent from the preference file name.
 */
fun Context.readPref(key: String, name: String = DEFAULT_PREF): String? = Utility.readPreference(this, name, key, null)

@JvmName("readPrefOf")
fun readPref(context: Context, key: String, name: String = DEFAULT_PREF) = context.readPref(key, name)

fun Context.savePref(key: String, value: String?, name: String = DEFAULT_PREF) = Utility.savePreference(this, name, key, value)

@JvmName("savePrefOf")
fun savePref(context: Context, key: String, value: String?, name: String = DEFAULT_PREF) = context.savePref(key, value, name)

/**
 * Stores each value as its toString(), or removes the key for a null value.
 */
fun Context.savePref(keys: Array<String>, values: Array<out Any?>, name: String) {
    val editor = getSharedPreferences(name, Context.MODE_PRIVATE).edit()
    keys.forEachIndexed { i, key -> editor.putString(key, values.getOrNull(i)?.toString()) }
    editor.apply()
}

fun Context.screenWidth() = resources.displayMetrics.widthPixels

@JvmName("screenWidthOf")
fun screenWidth(context: Context) = context.screenWidth()

fun Context.screenHeight() = resources.displayMetrics.heightPixels

fun Context.dip2px(dp: Float) = Utility.dip2px(this, dp)
