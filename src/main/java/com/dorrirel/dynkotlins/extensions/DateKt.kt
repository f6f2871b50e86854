package com.dorrirel.dynkotlins.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Date.kdate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(this)

/**
 * A null date formats as "".
 */
fun Date?.kdateTime(format: String = "yyyy-MM-dd HH:mm"): String = this?.let { SimpleDateFormat(format, Locale.getDefault()).format(it) } ?: ""

/**
 * Whole years from this date until today.
 */
fun Date.age(): Int {
    val now = Calendar.getInstance()
    val birth = Calendar.getInstance().apply { time = this@age }
    var age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
    val month = now.get(Calendar.MONTH) - birth.get(Calendar.MONTH)
    if (month < 0 || (month == 0 && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) age--
    return age
}
