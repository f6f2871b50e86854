/*
 * Log helpers under one tag that print "null" for a null message; logis does the same as logi.
 */
package com.dorrirel.dynkotlins.extensions

import android.util.Log

private const val TAG = "dynkotlins"

fun logi(msg: String?) {
    Log.i(TAG, msg ?: "null")
}

fun logis(msg: String?) = logi(msg)

fun loges(msg: String?) {
    Log.e(TAG, msg ?: "null")
}
