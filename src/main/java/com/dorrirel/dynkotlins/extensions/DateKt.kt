package com.dorrirel.dynkotlins.extensions

import com.dylan.common.data.DateUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Date.kdate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(this)

/**
 * A null date formats as "".
 */
fun Date?.kdateTime(format: String = "yyyy-MM-dd HH:mm"): String = this?.let { SimpleDateFormat(format, Locale.getDefault()).format(it) } ?: ""

/**
 * Whole years from this date until today, as DateUtil counts them.
 */
fun Date.age(): Int = DateUtil.getAgeByBirthday(this)
